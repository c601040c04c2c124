/*
 * Stand-in for the host platform's base of list plug-ins.
 */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BillClosedCallBackEvent;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }
}
