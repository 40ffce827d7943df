// Stand-in for the host platform's class: what the parent form is told when a shown form closes.
package kd.bos.form;

public class CloseCallBack {
}
