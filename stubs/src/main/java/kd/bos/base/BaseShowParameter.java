// Stand-in for the host platform's class: what a basedata form is opened with.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
}
