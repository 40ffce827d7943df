// Stand-in for the host platform's class: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal
}
