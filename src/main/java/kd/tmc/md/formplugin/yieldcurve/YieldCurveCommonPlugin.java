/*
 * Shared base of the yield-curve form plug-ins. generateStructEntry rebuilds the structure entry
 * from the financial tools: one row per fintoolentry row, in that order, holding the tool's date,
 * the discount factor implied by its simple annual rate up to that date, and its curve flag. It
 * returns true on failure, when the reference date or a tool's date or rate is missing, or a
 * tool's date is not after the reference date; the structure entry is then left as it was.
 */
package kd.tmc.md.formplugin.yieldcurve;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收益率曲线构造及计算-公共
 */
public class YieldCurveCommonPlugin extends AbstractBillPlugIn {

    /**
     * 根据金融工具生成结构分录
     * @return true 表示生成失败
     */
    protected boolean generateStructEntry() {
        Date referdate = (Date) this.getModel().getValue("referdate");
        DynamicObjectCollection entry_fin = this.getModel().getEntryEntity("fintoolentry");
        boolean isFail = EmptyUtil.isEmpty(referdate);
        for (int i = 0; i < entry_fin.size() && !isFail; i++) {
            Date date_fin = entry_fin.get(i).getDate("date_fin");
            isFail = EmptyUtil.isEmpty(date_fin) || EmptyUtil.isEmpty(entry_fin.get(i).get("rate_fin"))
                    || !date_fin.after(referdate);
        }
        if (isFail) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入参考日期，以及各金融工具的到期日和利率，到期日须晚于参考日期。", "YieldCurveCommonPlugin_0", "tmc-md-formplugin"));
            return true;
        }
        // Rebuilding the rows alone does not mark the form as changed, as in buildZeroEntry.
        boolean dataChanged = this.getModel().getDataChanged();
        String basis = (String) this.getModel().getValue("basis");
        BasisEnum basisEnum = EmptyUtil.isNoEmpty(basis) ? BasisEnum.valueOf(basis) : null;
        this.getModel().deleteEntryData("structentry");
        for (DynamicObject finRow : entry_fin) {
            Date date_fin = finRow.getDate("date_fin");
            // 隐含折现因子 = 1 / (1 + 利率 × 年限)
            BigDecimal t = BasisEnum.yearFraction(basisEnum, referdate, date_fin);
            BigDecimal df = BigDecimal.ONE.divide(BigDecimal.ONE.add(finRow.getBigDecimal("rate_fin").movePointLeft(2).multiply(t)),
                    10, RoundingMode.HALF_UP);
            int rowIndex = this.getModel().createNewEntryRow("structentry");
            this.getModel().setValue("date_struct", date_fin, rowIndex);
            this.getModel().setValue("implieddf_struct", df, rowIndex);
            this.getModel().setValue("isforcurve_struct", finRow.getBoolean("isforcurve_fin"), rowIndex);
        }
        this.getModel().setDataChanged(dataChanged);
        return false;
    }
}
