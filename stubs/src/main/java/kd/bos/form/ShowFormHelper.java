/*
 * Stand-in for the host platform's helper that prepares forms to show.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The show parameter of the list form; the lookup, style and multi-select flags are not kept here. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }
}
