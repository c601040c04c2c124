/*
 * Validates and normalizes one foreign-exchange quote record before it is imported into
 * md_forexquote. The record is a JSON-style map with "define" rows, one per currency-pair quote
 * type, and "quoteinput" rows holding prices or points per term. The import mode picks the path.
 * New-only just validates. Override first requires the billno to exist and rejects pairs quoted
 * the other way round from the stored record. The combined mode picks one of the two by whether
 * the billno exists. validateForImportData builds per-quote-type maps from the define rows, checks
 * every input row against them and gathers errors into one exception, while editing the map in
 * place.
 */
package kd.tmc.md.formplugin.forex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.md.common.enums.CalMethodEnum;
import kd.tmc.md.common.enums.DateRuleEnum;

/**
 * Holds no instance state beyond a constant, so every call works only on the map it is given and
 * on database queries.
 */
public class ForexQuoteImportService {

    /**
     * Term label of the spot row in quoteinput; it is added to each quote type's expected terms
     * unless the spot method is cross-rate, and several checks treat this term apart from forward
     * terms.
     */
    private static final String TERM_SPOT = "Spot";

    /**
     * Entry for raw JSON text: parses it into a JSONObject and wraps it in event args whose option
     * carries importtype, so the same mode dispatch runs as for a framework import event.
     */
    public void beforeImportData(String dataStr,String importType){
        JSONObject dataMap = JSON.parseObject(dataStr, JSONObject.class);
        JSONObject option = new JSONObject();
        option.put("importtype",importType);
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(1,dataMap,null,option);
        beforeImportData(e);
    }

    /**
     * Chooses the path by the importtype option: "new" only validates, "override" requires an
     * existing record, and any other value, including a missing one, runs the combined path; every
     * failure surfaces as a KDBizException.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        if("new".equals(e.getOption().get("importtype"))){
            //只新增
            beforeImportData_new(e);
        }else if("override".equals(e.getOption().get("importtype"))){
            //只覆盖
            beforeImportData_override(e);
        }else{
            //新增并覆盖
            beforeImportData_newAndOverride(e);
        }
    }

    /**
     * Looks for an md_forexquote record with the same billno: none found sends the row down the
     * new path, a match sends it down the override path, which queries the billno again.
     */
    private void beforeImportData_newAndOverride(BeforeImportDataEventArgs e) {
        Map data = e.getSourceData();
        QFilter filter = new QFilter("billno", "=", data.get("billno"));
        if(!QueryServiceHelper.exists("md_forexquote",new QFilter[]{filter})){
            //新增
            beforeImportData_new(e);
        }else{
            //覆盖
            beforeImportData_override(e);
        }
    }

    /**
     * Override path: the billno must already exist, then imported quote types are compared with
     * the stored define rows before validation, and an earlier issue time is flagged in the data
     * map.
     */
    private void beforeImportData_override(BeforeImportDataEventArgs e) {
        Map data = e.getSourceData();
        QFilter filter = new QFilter("billno", "=", data.get("billno"));
        if(!QueryServiceHelper.exists("md_forexquote",new QFilter[]{filter})){
            throw new KDBizException(ResManager.loadKDString("该外汇报价编号不存在，无法更新数据，请修改后重新导入。",
                            "ForexQuoteImport_24",
                            "tmc-md-formplugin",new Object[0]));
        }else{
            //编辑态和数据库对比信息是否一致，不一致则提示错误
            DynamicObjectCollection ids = QueryServiceHelper.query("md_forexquote",
                    "id", new QFilter[]{filter});
            DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(ids.get(0).get("id"),
                    "md_forexquote");

            // Rejects an imported pair that the stored record quotes the other way round: stored
            // "USD/CNY" with imported "CNY/USD" gives importPairStr "USD/CNY", which is found, so
            // the import fails; the same orientation passes.
            List<String> importDefineQuoteTypeList = getDefineQuoteTypeList(data);
            List<String> originalDefineQuoteTypeList = new ArrayList<>();
            for(DynamicObject define : originalData.getDynamicObjectCollection("define")){
                originalDefineQuoteTypeList.add(define.getString("quotetype"));
            }
            for(String importDefineQuoteType : importDefineQuoteTypeList){
                String[] importPair = importDefineQuoteType.split("/");
                // A quote type must split into exactly two parts before it can be reversed; "USD"
                // alone gives length 1 and fails here.
                if (importPair.length != 2) {
                    throw new KDBizException(getForexQuoteErrorMsg(importDefineQuoteType));
                }
                String importPairStr = importPair[1] + "/" + importPair[0];
                if(originalDefineQuoteTypeList.contains(importPairStr)){
                    throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式与原报价方式{1}不一致，请修改后重新导入。",
                            "ForexQuoteImport_25",
                            "tmc-md-formplugin",new Object[]{importDefineQuoteType, importPairStr}));
                }
            }
            // validateForImportData throws on errors, returns true when valid, and returns false
            // on its silent early exits such as an unknown date axis; on false the issue time
            // comparison below is skipped.
            if(!validateForImportData(data)){
                return;
            }
            // When the imported issuetime is strictly earlier than the stored one,
            // issavehistorytip is set to true in the data map for later handling; an equal or
            // later time leaves the key unset.
            if(TcDateUtils.stringToDate((String)data.get("issuetime"),"yyyy-MM-dd HH:mm:ss")
                    .before(originalData.getDate("issuetime"))){
                data.put("issavehistorytip",true);
            }
        }
    }

    /**
     * New path: only validation runs and its boolean result is ignored, so only a thrown exception
     * stops the import.
     */
    private void beforeImportData_new(BeforeImportDataEventArgs e) {
        Map data = e.getSourceData();
        validateForImportData(data);
    }

    /**
     * Collects the quotetype of each define row in order, keeping nulls; returns an empty list
     * when there are no define rows.
     */
    private List<String> getDefineQuoteTypeList(Map data){
        List<String> importDefineQuoteTypeList = new ArrayList<>();
        JSONArray define = (JSONArray) data.get("define");
        if (define != null) {
            for (int i = 0; i < define.size(); i++) {
                Map defineRow = (Map) define.get(i);
                String quoteType = (String)defineRow.get("quotetype");
                importDefineQuoteTypeList.add(quoteType);
            }
        }
        return importDefineQuoteTypeList;
    }

    /**
     * Counts each value and returns every value seen more than once, once each, in HashMap order;
     * for [A, B, A, A] the counts are A=3, B=1 and the result is [A].
     */
    private List<String> checkDuplicate(List<String> list) {
        // 创建一个HashMap，出现次数不会太多，init 15
        Map<String, Integer> countMap = new HashMap<>(15);
        for (String item : list) {
            // 将每个元素添加到HashMap中，并将它们的出现次数作为值
            countMap.put(item, countMap.getOrDefault(item, 0) + 1);
        }
        List<String> dupStrs = new ArrayList<>(2);
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() > 1) {
                dupStrs.add(entry.getKey());
            }
        }
        return dupStrs;
    }

    /**
     * Two passes plus final checks. The define pass builds per-type expected terms, entry style
     * and date rule, fills defaults and strips fields the chosen methods do not use. The input
     * pass checks each quoteinput row against those maps, consumes matched terms and computes mid
     * values. The final checks cover date order and leftover terms. Structural problems throw at
     * once, row-level problems are collected in errorInfo and thrown together, and some lookups
     * return false without an error.
     */
    private boolean validateForImportData(Map data){
        Date issueTime = TcDateUtils.stringToDate((String)data.get("issuetime"),"yyyy-MM-dd HH:mm:ss");
        StringBuilder errorInfo = new StringBuilder();
        // quoteTypeToTerms holds the terms still waiting for an input row; matched terms are
        // removed, so what remains at the end means rows are missing.
        Map<String, List<String>> quoteTypeToTerms = new HashMap<>(8);
        // Forward entry style per quote type ("point" or "exRate" are the values tested later),
        // filled only when the forward method is not none.
        Map<String, String> quoteTypeToPointOrPrice = new HashMap<>(8);
        Map<String, String> quoteTypeToDateRule = new HashMap<>(8);
        // Define row by quote type, used to look up methods when checking input rows and leftover
        // terms.
        Map<String, Map> quoteType2DefineMap = new HashMap<>(15);
        /**
         * 保存交叉汇率的货币对报价方式，后续的数据校验不进行处理
         */
        Set<String> crossRateQuoteTypes = new HashSet<>(10);

        JSONArray define = (JSONArray) data.get("define");
        if (define != null) {
            // All quote types are gathered before the loop so duplicates are rejected up front and
            // checkMidCurrency can see every other pair in the record.
            List<String> quoteTypeList =
                    define.stream().map(v -> (String) ((Map) v).get("quotetype")).collect(Collectors.toList());
            List<String> dupStrs = checkDuplicate(quoteTypeList);
            if(EmptyUtil.isNoEmpty(dupStrs)){
                throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，有重复。",
                        "ForexQuoteImport_44",
                        "tmc-md-formplugin", new Object[]{String.join(",",dupStrs)}));
            }

            for (int i = 0; i < define.size(); i++) {
                Map defineRow = (Map) define.get(i);
                String quoteType = (String) defineRow.get("quotetype");
                // Throws for a blank, slash-less, non-two-part or same-currency quote type, so the
                // empty check below only returns after this has passed.
                checkQuoteType(quoteType);
                if(EmptyUtil.isEmpty(quoteType)){
                    return false;
                }
                quoteType2DefineMap.put(quoteType, defineRow);
                List<String> terms = new ArrayList<>();
                String spotMethod = (String) defineRow.get("spotmethod");
                String fwMethod = (String) defineRow.get("fowardmethod");
                // A row counts as cross-rate if either its spot or its forward method is
                // crossExRate; such rows must name a middle currency, while other rows have
                // midcurrency removed so it is not saved.
                boolean isCrossRate = isCrossRate(spotMethod) || isCrossRate(fwMethod);
                if (isCrossRate) {
                    JSONObject midCurrObj = (JSONObject) defineRow.get("midcurrency");
                    checkMidCurrency(quoteTypeList, quoteType, midCurrObj);
                } else {
                    defineRow.remove("midcurrency");
                }
                // Spot is expected unless the spot method is cross-rate, in which case the spot
                // rate is derived rather than entered.
                if (!CalMethodEnum.crossExRate.getValue().equals(spotMethod)) {
                    terms.add(TERM_SPOT);
                }
                // Types with both methods cross-rate need no input at all: their input rows are
                // dropped and the final missing-term check skips them.
                if (isCrossRate(spotMethod) && isCrossRate(fwMethod)) {
                    crossRateQuoteTypes.add(quoteType);
                }
                // Cross-rate or yield-curve forward methods require the system date rule; this
                // runs before the empty daterule default below, so a row with no daterule at all
                // fails here for these methods.
                if (isCrossRate || CalMethodEnum.isYcDeduction(fwMethod)) {
                    if (!DateRuleEnum.sys.getValue().equals(defineRow.get("daterule"))) {
                        throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，交叉汇率计算或收益率曲线推导，日期必须选择“系统生成”。",
                                "ForexQuoteImport_47",
                                "tmc-md-formplugin",new Object[]{quoteType}));
                    }
                }
                // Yield-curve deduction needs both currency curves, checked against the database;
                // any other forward method drops the curve fields.
                if (CalMethodEnum.ycDeduction.getValue().equals(fwMethod)) {
                    checkYieldCurve(defineRow, quoteType);
                } else {
                    defineRow.remove("lcuryieldcurve");
                    defineRow.remove("rcuryieldcurve");
                }
                // The list stored here is the same object that the date axis points are appended
                // to below, so the map sees them too.
                quoteTypeToTerms.put(quoteType, terms);
                if(EmptyUtil.isEmpty(defineRow.get("daterule"))){
                    defineRow.put("daterule",DateRuleEnum.sys.getValue());
                }
                // spotdelay defaults to 0 when empty; otherwise it must be an integer string, and
                // a non-numeric value throws NumberFormatException.
                int spotDelay = 0;
                if(EmptyUtil.isEmpty(defineRow.get("spotdelay"))){
                    defineRow.put("spotdelay",0);
                }else{
                    spotDelay = Integer.parseInt((String)defineRow.get("spotdelay"));
                }
                String dateRule = (String) defineRow.get("daterule");
                // With the specify date rule, the dates come from the input rows, so calendar,
                // date adjust method and a positive spot delay must all be blank.
                if (DateRuleEnum.specify.getValue().equals(dateRule) && (EmptyUtil
                    .isNoEmpty(defineRow.get("workcalendar")) || EmptyUtil
                    .isNoEmpty(defineRow.get("dateadjustmethod")) || spotDelay > 0)) {
                    throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，导入的数据中日期选择指定，日历、日期调整方式、即期偏移不可输入数据，请修改后重新导入。",
                        "ForexQuoteImport_34",
                        "tmc-md-formplugin", new Object[]{quoteType}));
                }
                String forwardQuotation = (String) defineRow.get("fowardquotation");
                String forwardMethod = (String) defineRow.get("fowardmethod");
                // The specify forward method needs an entry style; any other method blanks the
                // style so no stale value is saved.
                if (CalMethodEnum.specify.getValue().equals(forwardMethod)) {
                    if (EmptyUtil.isEmpty(forwardQuotation)) {
                        throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，缺少远期汇率录入方式，请检查！",
                                "ForexQuoteImport_23",
                                "tmc-md-formplugin", new Object[]{quoteType}));
                    }
                } else {
                    defineRow.put("fowardquotation", "");
                }
                // Forward method none needs no date axis and drops it; any other method requires
                // an axis, whose points become the expected forward terms.
                if (CalMethodEnum.none.getValue().equals(forwardMethod)) {
                    defineRow.remove("dateaxis");
                } else {
                    Map dateAxisMap = (Map) defineRow.get("dateaxis");
                    if (EmptyUtil.isEmpty(dateAxisMap)) {
                        throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，需录入远期日期轴，请检查！",
                            "ForexQuoteImport_48",
                            "tmc-md-formplugin", new Object[]{quoteType}));
                    }
                    quoteTypeToPointOrPrice.put(quoteType, forwardQuotation);
                    QFilter[] filters = new QFilter[]{new QFilter("number", "=", dateAxisMap.get("number"))};
                    // An axis number not found in tbd_dateaxis ends validation with false and no
                    // error message, and on the override path it also skips the history-tip check.
                    if (!QueryServiceHelper.exists("tbd_dateaxis", filters)) {
                        return false;
                    }
                    DynamicObject dateAxis =
                            BusinessDataServiceHelper.loadSingle("tbd_dateaxis", "entrys,entrys.point", filters);
                    DynamicObjectCollection entrys = dateAxis.getDynamicObjectCollection("entrys");
                    // Appends each axis point in order; an axis with points 1M and 3M turns [Spot]
                    // into [Spot, 1M, 3M].
                    for (int index = 0; index < entrys.size(); ++index) {
                        terms.add(entrys.get(index).getString("point"));
                    }
                }
                quoteTypeToDateRule.put(quoteType, dateRule);
            }
        }
        // Trims expected terms before the input pass: a cross-rate spot method removes Spot, and a
        // forward method other than specify removes every non-Spot term, since those values are
        // not entered.
        resetTermBasedOnFxMethod(quoteTypeToTerms, define);
        JSONArray quoteInput = (JSONArray) data.get("quoteinput");
        Set<String> skipQuoteTypes = new HashSet<>();
        Map<String, List<Date>> quoteTypeToDateList = new HashMap<>();
        Map<String, List<Map>> quoteType2QuoteInputRows = new HashMap<>(15);

        if (quoteInput != null) {
            JSONArray quoteInputRemain = new JSONArray();
            // Indexes of input rows that are valid but not saved; they are filtered out of
            // quoteinput after the loop.
            List<Integer> ignoreEntryIndex = new ArrayList<>(quoteInput.size());
            // A row with no input_quotetype ends validation with false; this runs before
            // validateQuoteTypeFormat, which calls split on every value.
            if(hasEmptyQuote(quoteInput)){
                return false;
            }
            validateQuoteTypeFormat(quoteInput);
            validateInputQuoteTermDuplicate(quoteInput);
            validateInputQuoteMatchDefine(quoteType2DefineMap, quoteInput);
            for (int i = 0; i < quoteInput.size(); i++) {
                Map inputRow = (Map) quoteInput.get(i);
                String inputQuoteType = (String) inputRow.get("input_quotetype");
                Map defineRow = quoteType2DefineMap.get(inputQuoteType);

                // An input row whose quote type has no define row was already rejected by
                // validateInputQuoteMatchDefine with the mismatch message.
                if (defineRow == null) {
                    throw new KDBizException(getForexQuoteErrorMsg(inputQuoteType));
                }
                String spotMethod = (String) defineRow.get("spotmethod");
                String fwMethod = (String) defineRow.get("fowardmethod");
                String term = (String) inputRow.get("term");
                // Rows that carry nothing to enter are dropped without checks. These are rows of
                // types with both methods cross-rate, Spot rows when the spot method is
                // cross-rate, and forward-term rows when the forward method is not specify. For
                // example, a 1M row under forward method none is dropped.
                if ((isCrossRate(spotMethod) && isCrossRate(fwMethod))
                    || (isCrossRate(spotMethod) && TERM_SPOT.equals(term)) || (!TERM_SPOT.equals(term)
                    && !CalMethodEnum.specify.getValue().equals(fwMethod))) {
                    ignoreEntryIndex.add(i);
                    continue;
                }
                List<Map> inputRowList = quoteType2QuoteInputRows.get(inputQuoteType);
                if (inputRowList == null) {
                    inputRowList = new ArrayList<>(5);
                    quoteType2QuoteInputRows.put(inputQuoteType, inputRowList);
                }
                inputRowList.add(inputRow);
                // 判断是否跳过
                if (skipQuoteTypes.contains(inputQuoteType)) {
                    continue;
                }
                List<String> terms = quoteTypeToTerms.get(inputQuoteType);
                String dateRule = quoteTypeToDateRule.get(inputQuoteType);
                String dateVal = (String)inputRow.get("date");
                // The specify rule needs a date on every row and the system rule forbids one;
                // either error clears the type's expected terms so the final check does not report
                // missing terms for it as well.
                if (DateRuleEnum.specify.getValue().equals(dateRule) && EmptyUtil.isEmpty(dateVal)) {
                    errorInfo.append(ResManager.loadKDString("{0}货币对报价方式，导入的数据中输入的日期不能为空，请修改后重新导入。",
                            "ForexQuoteImport_36",
                            "tmc-md-formplugin", new Object[]{inputQuoteType}));
                    errorInfo.append("\n");
                    skipQuoteTypes.add(inputQuoteType);
                    terms.clear();
                    continue;
                }else if (DateRuleEnum.sys.getValue().equals(dateRule) && !EmptyUtil.isEmpty(dateVal)){
                    errorInfo.append(ResManager.loadKDString("{0}货币对报价方式，导入的数据中日期选择系统生成，不支持手工输入日期，请修改后重新导入。",
                            "ForexQuoteImport_35",
                            "tmc-md-formplugin", new Object[]{inputQuoteType}));
                    errorInfo.append("\n");
                    skipQuoteTypes.add(inputQuoteType);
                    terms.clear();
                    continue;
                }
                // Dates are recorded per type in input order for the ascending check after the
                // loop; putDate also returns a range error for the first Spot row.
                if(DateRuleEnum.specify.getValue().equals(dateRule)){
                    String errorMsg = putDate(quoteTypeToDateList, inputQuoteType, (String)inputRow.get("date"), issueTime,term);
                    if(errorMsg != null){
                        errorInfo.append(errorMsg);
                        errorInfo.append("\n");
                    }
                }
                // A term missing from the remaining list was never expected, either because it is
                // not on the axis or because it was trimmed by the forward method; exact
                // duplicates were already rejected by validateInputQuoteTermDuplicate.
                if (terms != null && !terms.contains(term)) {
                    errorInfo.append(ResManager.loadKDString("{0}货币对报价方式，对应的报价录入的期限和选择的远期日期轴未保持一致，时间轴不存在{1}等轴点，请修改后重新导入。",
                            "ForexQuoteImport_14",
                            "tmc-md-formplugin",new Object[]{inputQuoteType, term}));
                    errorInfo.append("\n");
                    continue;
                }
                // Consuming the matched term leaves only terms that have no row yet.
                if (terms != null && terms.contains(term)) {
                    terms.remove(term);
                }
                String pointOrPrice = quoteTypeToPointOrPrice.get(inputQuoteType);
                // Spot rows carry prices only; any buy or sell points on a Spot row are an error.
                if (TERM_SPOT.equals(term)
                    && (EmptyUtil.isNoEmpty(inputRow.get("buypoints")) || EmptyUtil.isNoEmpty(
                    inputRow.get("sellpoints")))) {
                    errorInfo.append(ResManager.loadKDString("报价录入Spot行只能录入买入价或卖出价，不能录入远期点数。",
                        "ForexQuoteImport_15",
                        "tmc-md-formplugin", new Object[0]));
                    errorInfo.append("\n");
                    continue;
                }
                // The row's values must match the entry style: "point" forbids prices on forward
                // rows and "exRate" forbids points; the exRate half is not tied to the term, but
                // Spot rows with points were already rejected above.
                if (!TERM_SPOT.equals(term) && "point".equals(pointOrPrice) && (
                    EmptyUtil.isNoEmpty(inputRow.get("buyprice")) || EmptyUtil.isNoEmpty(
                            inputRow.get("sellprice"))) || "exRate".equals(pointOrPrice) && (
                    EmptyUtil.isNoEmpty(inputRow.get("buypoints")) || EmptyUtil.isNoEmpty(
                            inputRow.get("sellpoints")))) {
                    errorInfo.append(ResManager.loadKDString("远期汇率录入方式和报价录入数据类型不一致，请修改后重新导入。",
                        "ForexQuoteImport_16",
                        "tmc-md-formplugin", new Object[0]));
                    errorInfo.append("\n");
                    continue;
                }
                // Forward rows under the point style get the points checks and a midpoint; Spot
                // rows and exRate rows go to the price checks; forward rows with any other style
                // pass without further checks.
                if(!"exRate".equals(pointOrPrice) && !TERM_SPOT.equals(term)){
                    if("point".equals(pointOrPrice)){
                        BigDecimal buyPoints = BigDecimal.ZERO;
                        BigDecimal sellPoints = BigDecimal.ZERO;
                        if(EmptyUtil.isNoEmpty(inputRow.get("buypoints"))){
                            buyPoints = new BigDecimal((String) inputRow.get("buypoints"));
                        }
                        if(EmptyUtil.isNoEmpty(inputRow.get("sellpoints"))){
                            sellPoints = new BigDecimal((String) inputRow.get("sellpoints"));
                        }
                        if(EmptyUtil.isEmpty(buyPoints) || EmptyUtil.isEmpty(sellPoints)){
                            errorInfo.append(ResManager.loadKDString("上传的数据买入价远期点数（BP）或卖出价远期点数（BP）为空，数据错误，请修改后重新上传。",
                                    "ForexQuoteImport_43",
                                    "tmc-md-formplugin", new Object[0]));
                            errorInfo.append("\n");
                            continue;
                        }
                        // Compares spot plus points against the spot row of the same type, using
                        // the first Spot row that has both prices. With spot 7.1000/7.1020 and
                        // points 15/5, the values are 7.1015 and 7.1025, which passes. With buy
                        // points of 30, the buy side is 7.1030, above 7.1025, and the row fails.
                        // Points are scaled by 1/10000.
                        Optional<Object> first = quoteInput.stream().filter(row -> ((Map) row).get("input_quotetype")
                                .equals(inputRow.get("input_quotetype"))
                                && TERM_SPOT.equals(((Map) row).get("term"))
                                && EmptyUtil.isNoEmpty(((Map) row).get("buyprice"))
                                && EmptyUtil.isNoEmpty(((Map) row).get("sellprice"))).findFirst();
                        if(first.isPresent()){
                            Map spotRow = (Map)first.get();
                            if(new BigDecimal((String)spotRow.get("buyprice")).add(buyPoints.divide(new BigDecimal("10000")))
                                    .compareTo(new BigDecimal((String)spotRow.get("sellprice")).add(sellPoints.divide(new BigDecimal("10000")))) > 0){
                                errorInfo.append(getBuySellPriceErrorMsg());
                                errorInfo.append("\n");
                                continue;
                            }
                        }
                        // Midpoint is the mean of buy and sell points at scale 10, HALF_UP; points
                        // 15 and 5 give 10.0000000000.
                        inputRow.put("midpoints", buyPoints.add(sellPoints).divide(new BigDecimal("2"), 10, RoundingMode.HALF_UP));
                    }
                }else{
                    // Spot rows and exRate forward rows need both a buy and a sell price.
                    if(EmptyUtil.isEmpty(inputRow.get("buyprice")) || EmptyUtil.isEmpty(inputRow.get("sellprice"))){
                        errorInfo.append(ResManager.loadKDString("买入价或卖出价为空，数据错误，请修改后重新导入。",
                                "ForexQuoteImport_40",
                                "tmc-md-formplugin", new Object[0]));
                        errorInfo.append("\n");
                        continue;
                    }
                    BigDecimal buyPrice = BigDecimal.ZERO;
                    BigDecimal sellPrice = BigDecimal.ZERO;
                    if(EmptyUtil.isNoEmpty(inputRow.get("buyprice"))){
                        buyPrice = new BigDecimal((String)inputRow.get("buyprice"));
                    }
                    if(EmptyUtil.isNoEmpty(inputRow.get("sellprice"))){
                        sellPrice = new BigDecimal((String)inputRow.get("sellprice"));
                    }
                    // Buy may equal sell but must not exceed it.
                    if(buyPrice.compareTo(sellPrice) > 0){
                        errorInfo.append(getBuySellPriceErrorMsg());
                        errorInfo.append("\n");
                        continue;
                    }
                    // Mid price is the mean at scale 10, HALF_UP; 7.1000 and 7.1020 give
                    // 7.1010000000.
                    inputRow.put("midprice", buyPrice.add(sellPrice).divide(new BigDecimal("2"), 10, RoundingMode.HALF_UP));
                }
            }

            // Rebuilds quoteinput without the dropped rows, keeping the order of the rest, and
            // puts the new array back into data.
            for(int i=0;i<quoteInput.size();i++){
                if(!ignoreEntryIndex.contains(i)){
                    quoteInputRemain.add(quoteInput.get(i));
                }
            }
            data.put("quoteinput",quoteInputRemain);
        }
        // Entered dates must rise strictly within each quote type in input order; two equal dates
        // fail.
        for (Map.Entry<String, List<Date>> entry : quoteTypeToDateList.entrySet()) {
            String quoteType = entry.getKey();
            List<Date> dateList = entry.getValue();
            if (!isOrderedAsc(dateList)) {
                errorInfo.append(ResManager.loadKDString("{0}导入的数据中输入的下一日期要大于上一日期，请修改后重新导入。",
                        "ForexQuoteImport_37",
                        "tmc-md-formplugin", new Object[]{quoteType}));
                errorInfo.append("\n");
            }
        }
        // Leftover terms mean missing input rows: if Spot is still expected a missing-spot error
        // is added, otherwise the first missing forward term is named; types that are fully
        // cross-rate or have a cross-rate forward method are not checked.
        for (Map.Entry<String, List<String>> entry : quoteTypeToTerms.entrySet()) {
            String quoteType = entry.getKey();
            List<String> terms = entry.getValue();
            // 交叉汇率直接跳过
            if (crossRateQuoteTypes.contains(quoteType)) {
                continue;
            }
            Map defineRow = quoteType2DefineMap.get(quoteType);
            String fwMethod = (String)defineRow.get("fowardmethod");
            if (EmptyUtil.isNoEmpty(terms) && !isCrossRate(fwMethod)) {
                if (terms.contains(TERM_SPOT)) {
                    errorInfo.append(ResManager.loadKDString("{0}货币对报价方式对应的报价录入没有录入即期行(Spot行)，请检查！",
                        "ForexQuoteImport_20",
                        "tmc-md-formplugin", new Object[]{quoteType}));
                    errorInfo.append("\n");
                } else {
                    errorInfo.append(ResManager.loadKDString("{0}货币对报价方式对应的报价录入的期限和选择的远期日期轴未保持一致，缺少期限{1}等，请修改后重新导入。",
                            "ForexQuoteImport_22",
                            "tmc-md-formplugin", new Object[]{quoteType, terms.get(0)}));
                    errorInfo.append("\n");
                }
            }
        }
        // All collected row errors are thrown together as one newline-joined message; otherwise
        // the record is valid.
        if (errorInfo.length() > 0) {
            throw new KDBizException(errorInfo.toString());
        } else {
            return true;
        }
    }

    /**
     * Both curves are required and looked up by billno in md_yieldline. The left curve's currency
     * must equal the pair's first currency and the right curve's its second: USD/CNY needs a USD
     * curve on the left and a CNY curve on the right. A missing curve, an unknown curve or a
     * currency mismatch each throws its own message.
     */
    private void checkYieldCurve(Map defineRow, String quoteType){
        // The quote type already passed checkQuoteType, so it splits into exactly two currency
        // codes.
        String[] pair = quoteType.split("/");
        JSONObject lcurYieldCurve = (JSONObject) defineRow.get("lcuryieldcurve");
        JSONObject rcurYieldCurve = (JSONObject) defineRow.get("rcuryieldcurve");
        if(lcurYieldCurve != null && rcurYieldCurve!= null){
            QFilter lcurFilter = new QFilter("billno", "=", lcurYieldCurve.getString("number"));
            DynamicObject lyield = queryYieldLine(lcurFilter);
            if(lyield != null){
                if(!pair[0].equals(lyield.getString("currency.number"))){
                    throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，" +
                                    " 基准币种收益率曲线的币种和货币对基准币种不一致。",
                            "ForexQuoteImport_51",
                            "tmc-md-formplugin", new Object[]{quoteType}));
                }
            }else{
                throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式, 录入的基准币种收益率曲线{1}不存在",
                        "ForexQuoteImport_52",
                        "tmc-md-formplugin", new Object[]{quoteType, lcurYieldCurve.getString("number")}));
            }
            QFilter rcurFilter = new QFilter("billno", "=", rcurYieldCurve.getString("number"));
            DynamicObject ryield = queryYieldLine(rcurFilter);
            if(ryield != null){
                if(!pair[1].equals(ryield.getString("currency.number"))){
                    throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，" +
                                    " 标价币种收益率曲线的币种和货币对标价币种不一致。",
                            "ForexQuoteImport_53",
                            "tmc-md-formplugin", new Object[]{quoteType}));
                }
            }else{
                throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，" +
                                " 录入的标价币种收益率曲线{1}不存在。",
                        "ForexQuoteImport_54",
                        "tmc-md-formplugin", new Object[]{quoteType, rcurYieldCurve.getString("number")}));
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，" +
                            " 远期汇率为“收益率曲线推导”时，必须录入对应币种收益率曲线。",
                    "ForexQuoteImport_50",
                    "tmc-md-formplugin", new Object[]{quoteType}));
        }
    }

    /**
     * Joins an always-true filter with the given billno filter and reads id and currency.number;
     * the caller treats a null result as a curve that does not exist.
     */
    private DynamicObject queryYieldLine(QFilter billnoFilter){
        QFilter filter = new QFilter("1", "=", 1);
        filter.and(billnoFilter);
        return QueryServiceHelper.queryOne("md_yieldline",
                "id,currency.number", filter.toArray());
    }

    /**
     * Works on the same list objects held in quoteTypeToTerms, so the removals are seen by the
     * input pass; a define row whose type has no list is left alone.
     */
    private void resetTermBasedOnFxMethod(Map<String, List<String>> quoteTypeToTerms, JSONArray define) {
        if (define == null) {
            return;
        }
        for (int i = 0; i < define.size(); i++) {
            Map defineRow = (Map) define.get(i);
            String quoteType = (String)defineRow.get("quotetype");
            String spotMethod = (String)defineRow.get("spotmethod");
            String fwMethod = (String)defineRow.get("fowardmethod");
            List<String> termList = quoteTypeToTerms.get(quoteType);
            if (isCrossRate(spotMethod) && termList != null) {
                termList.removeIf(v -> v.equals(TERM_SPOT));
            }
            if (!CalMethodEnum.specify.getValue().equals(fwMethod) && termList != null) {
                termList.removeIf(v -> !v.equals(TERM_SPOT));
            }
        }
    }

    private void validateInputQuoteMatchDefine(Map<String, Map> quoteType2DefineMap, JSONArray quoteInput) {
        Set<String> quoteInputTypeSet = quoteInput.stream().map(v -> (String)((Map)v).get("input_quotetype"))
                .collect(Collectors.toSet());
        Set<String> defineTypeSet = quoteType2DefineMap.keySet();

        for (String inputType : quoteInputTypeSet) {
            if (!defineTypeSet.contains(inputType)) {
                throw new KDBizException(getInputQuoteNotMatchDefineMsg(inputType));
            }
        }

        // A defined type with no input rows is only allowed when nothing must be entered for it,
        // that is, when the spot method is cross-rate and the forward method is cross-rate, none
        // or yield-curve deduction; otherwise the import fails.
        for (Map.Entry<String, Map> entry : quoteType2DefineMap.entrySet()) {
            String quoteType = entry.getKey();
            if (!quoteInputTypeSet.contains(entry.getKey())) {
                Map defineRow = entry.getValue();
                String spotMethod = (String)defineRow.get("spotmethod");
                String fwMethod = (String)defineRow.get("fowardmethod");
                if (!isCrossRate(spotMethod)
                        || !isCrossRate(fwMethod) && !CalMethodEnum.none.getValue().equals(fwMethod)
                        && !CalMethodEnum.ycDeduction.getValue().equals(fwMethod)) {
                    throw new KDBizException(getInputQuoteNotMatchDefineMsg(quoteType));
                }
            }
        }

    }

    private String getInputQuoteNotMatchDefineMsg(String quoteType) {
        return ResManager.loadKDString("{0}定义输入的货币对报价方式与报价录入的货币对报价方式不一致，请修改后重新导入。",
                "ForexQuoteImport_21",
                "tmc-md-formplugin", new Object[]{quoteType});
    }

    /**
     * Keys rows by quote type joined with term, for example "USD/CNY" plus "1M", and throws on the
     * first key counted more than once.
     */
    private void validateInputQuoteTermDuplicate(JSONArray quoteInput) {
        Map<String, Integer> countMap = new HashMap<>(15);

        for (int i = 0; i < quoteInput.size(); ++i) {
            Map inputRow = (Map)quoteInput.get(i);
            String inputQuoteType = (String)inputRow.get("input_quotetype");
            String term = (String)inputRow.get("term");
            String key = inputQuoteType + term;
            countMap.put(key, countMap.getOrDefault(key, 0) + 1);
        }

        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() > 1) {
                throw new KDBizException(ResManager.loadKDString("报价录入的货币对报价方式， 存在重复。",
                        "ForexQuoteImport_49",
                        "tmc-md-formplugin",new Object[0]));
            }
        }

    }

    /**
     * Each input quote type must split into exactly two parts on "/"; String.split drops trailing
     * empty parts, so "USD/" gives length 1 and fails.
     */
    private void validateQuoteTypeFormat(JSONArray quoteInput) {
        for (int i = 0; i < quoteInput.size(); ++i) {
            Map inputRow = (Map)quoteInput.get(i);
            String inputQuoteType = (String)inputRow.get("input_quotetype");
            String[] importPair = inputQuoteType.split("/");
            if (importPair.length != 2) {
                throw new KDBizException(this.getForexQuoteErrorMsg(inputQuoteType));
            }
        }

    }

    /**
     * True as soon as any input row has a null or empty input_quotetype; an empty array gives
     * false.
     */
    private boolean hasEmptyQuote(JSONArray quoteInput){
        for (int i = 0; i < quoteInput.size(); ++i) {
            Map inputRow = (Map)quoteInput.get(i);
            String inputQuoteType = (String)inputRow.get("input_quotetype");
            if(EmptyUtil.isEmpty(inputQuoteType)){
                return true;
            }
        }
        return false;
    }

    private String getBuySellPriceErrorMsg()
    {
        return ResManager.loadKDString("买入价大于卖出价，数据错误，请修改后重新导入。",
                "ForexQuoteImport_17",
                "tmc-md-formplugin",new Object[0]);
    }

    private String getForexQuoteErrorMsg(String inputQuoteType) {
        return ResManager.loadKDString("{0}货币对报价方式有误，" +
                        "请修改后重新导入。",
                "ForexQuoteImport_19",
                "tmc-md-formplugin", new Object[]{inputQuoteType});
    }

    private String getMidCurrencyErrorMsg(String inputQuoteType) {
        return ResManager.loadKDString("{0}货币对报价方式，录入的中间币种有误，请修改后重新导入。",
                "ForexQuoteImport_45",
                "tmc-md-formplugin", new Object[]{inputQuoteType});
    }

    /**
     * A cross-rate pair needs, among the other define rows, one pair linking its first currency to
     * the middle currency and one linking the middle currency to its second currency, in either
     * orientation. For USD/JPY through CNY, that means USD/CNY or CNY/USD, and also CNY/JPY or
     * JPY/CNY. The pair itself is excluded from this search.
     */
    private void checkMidCurrency(List<String> quoteTypeList, String quoteType, JSONObject midCurrObj) {
        if (EmptyUtil.isEmpty(midCurrObj)) {
            throw new KDBizException(ResManager.loadKDString("{0}货币对报价方式，即期汇率或者远期汇率选择“交叉汇率计算”，中间币种不能为空。",
                    "ForexQuoteImport_46",
                    "tmc-md-formplugin", new Object[]{quoteType}));
        }
        String midCurr = midCurrObj.getString("number");
        String[] pairArr = quoteType.split("/");
        String baseCur = pairArr[0];
        String quoteCur = pairArr[1];
        String pair1 = baseCur + "/" + midCurr;
        String pair2 = midCurr + "/" + baseCur;
        String pair3 = midCurr + "/" + quoteCur;
        String pair4 = quoteCur + "/" + midCurr;
        List<String> excludeSelf = quoteTypeList.stream().filter(v -> !v.equals(quoteType)).collect(Collectors.toList());
        if (!excludeSelf.contains(pair1) && !excludeSelf.contains(pair2) || !excludeSelf.contains(pair3)
                && !excludeSelf.contains(pair4)) {
            throw new KDBizException(this.getMidCurrencyErrorMsg(quoteType));
        }
    }

    /**
     * Compares with the enum value on the left, so a null method simply gives false.
     */
    private boolean isCrossRate(String val) {
        return CalMethodEnum.crossExRate.getValue().equals(val);
    }

    /**
     * Rejects a blank quote type, one without "/", one that does not split into exactly two parts,
     * and one naming the same currency twice, such as "USD/USD".
     */
    private void checkQuoteType(String quoteType) {
        if (quoteType != null && quoteType.trim().length() != 0) {
            if (!quoteType.contains("/")) {
                throw new KDBizException(this.getQuoteTypeFormatErrorMsg(quoteType));
            } else {
                String[] parts = quoteType.split("/");
                if (parts.length != 2) {
                    throw new KDBizException(this.getQuoteTypeFormatErrorMsg(quoteType));
                } else if (parts[0].equals(parts[1])) {
                    throw new KDBizException(this.getQuoteTypeFormatErrorMsg(quoteType));
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("外汇报价方式不能为空。",
                    "ForexQuoteImport_41",
                    "tmc-md-formplugin",new Object[0]));
        }
    }

    private String getQuoteTypeFormatErrorMsg(String quoteType) {
        return ResManager.loadKDString("“{0}”货币对外汇报价方式格式有误。",
                "ForexQuoteImport_42",
                "tmc-md-formplugin", new Object[]{quoteType});
    }

    /**
     * Strictly ascending check over neighbouring dates; an empty or one-element list counts as
     * ordered.
     */
    private boolean isOrderedAsc(List<Date> dateList) {
        for(int i = 0; i < dateList.size() - 1; ++i) {
            if (!dateList.get(i + 1).after(dateList.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parses the date as yyyy-MM-dd and appends it to the type's list. Only the type's first
     * recorded row, when it is the Spot row, is range-checked. Its date must fall between the
     * issue time as normalized by TcDateUtils.getDataFormat and the date from callSettleDelayDate
     * with 2. A Spot row that comes after another row of the same type is not range-checked.
     */
    private String putDate(Map<String, List<Date>> quoteTypeToDateList, String quoteType, String dateStr,
                           Date issueTime,String term) {
        String errorMsg = null;
        Date date = TcDateUtils.stringToDate(dateStr, "yyyy-MM-dd");
        if (quoteTypeToDateList.get(quoteType) == null) {
            Date maxSpotDate = TradeBusinessHelper.callSettleDelayDate(null, issueTime, 2);
            if(TERM_SPOT.equals(term) && (maxSpotDate.before(date) || TcDateUtils.getDataFormat(issueTime, true).after(date))){
                errorMsg = ResManager.loadKDString("{0}的Spot行输入的日期必须在录入的发布日+0,1,2个工作日内。",
                        "ForexQuoteImport_39",
                        "tmc-md-formplugin",new Object[]{quoteType});
            }
            quoteTypeToDateList.put(quoteType, new ArrayList<>());
        }
        quoteTypeToDateList.get(quoteType).add(date);
        return errorMsg;
    }
}
