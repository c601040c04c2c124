/*
 * Stand-in for the treasury base library's operation service: "delete" removes the records from
 * the stand-in database; no other operation is known here.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.orm.Database;

public class TmcOperateServiceHelper {

    public static void execOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        if (!"delete".equals(operateKey)) {
            throw new UnsupportedOperationException("stand-in operation service knows only delete: " + operateKey);
        }
        Database.delete(entity, ids);
    }
}
