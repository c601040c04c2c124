/*
 * Stand-in for the host platform's event when a form opened from a list closes.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {

    public BillClosedCallBackEvent(Object source) {
        super(source);
    }
}
