/*
 * Checks the forex-quote import check: a base quote with three pairs is parsed afresh for each
 * case, changed in one place and run through beforeImportData, which either rewrites the record in
 * place or throws KDBizException naming the faults. The date axis DA-1 and the yield lines YC-EUR
 * and YC-CNY are saved before each case because the service looks up the axes and curves a quote
 * names by number. refused runs the String overload and returns the message; assertRefused uses
 * import type new and checks that the message contains the expected text.
 */
package kd.tmc.md.formplugin.forex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Database;
import kd.tmc.fbp.common.util.TcDateUtils;

class ForexQuoteImportServiceTest {

    /**
     * Valid as it stands: USD/CNY is specified with forward points, EUR/CNY derives forwards from
     * the EUR and CNY curves, EUR/USD crosses through CNY; only USD/CNY and EUR/CNY have input
     * rows, each a Spot row and a 1M row.
     */
    private static final String QUOTE = """
            {"billno": "FQ-1", "issuetime": "2026-12-16 10:00:00",
             "define": [
              {"quotetype": "USD/CNY", "spotmethod": "specify", "fowardmethod": "specify", "fowardquotation": "point",
               "dateaxis": {"number": "DA-1"}, "midcurrency": {"number": "HKD"}},
              {"quotetype": "EUR/CNY", "spotmethod": "specify", "fowardmethod": "ycDeduction", "daterule": "sys",
               "dateaxis": {"number": "DA-1"}, "lcuryieldcurve": {"number": "YC-EUR"}, "rcuryieldcurve": {"number": "YC-CNY"}},
              {"quotetype": "EUR/USD", "spotmethod": "crossExRate", "fowardmethod": "crossExRate", "daterule": "sys",
               "dateaxis": {"number": "DA-1"}, "midcurrency": {"number": "CNY"}}],
             "quoteinput": [
              {"input_quotetype": "USD/CNY", "term": "Spot", "buyprice": "7.1000", "sellprice": "7.1020"},
              {"input_quotetype": "USD/CNY", "term": "1M", "buypoints": "15", "sellpoints": "5"},
              {"input_quotetype": "EUR/CNY", "term": "Spot", "buyprice": "7.7000", "sellprice": "7.7040"},
              {"input_quotetype": "EUR/CNY", "term": "1M", "buypoints": "20", "sellpoints": "30"}]}""";

    private final ForexQuoteImportService service = new ForexQuoteImportService();

    @BeforeEach
    void saveDateAxisAndYieldLines() {
        // Clearing first keeps a stored FQ-1 saved by one case from reaching the next.
        Database.clear();
        // DA-1 holds only 1M, so a specified pair needs a Spot row plus a 1M row and nothing more.
        Database.save("tbd_dateaxis", new DynamicObject("number", "DA-1",
                "entrys", new DynamicObjectCollection(new DynamicObject("point", "1M"))));
        for (String currency : new String[]{"EUR", "CNY"}) {
            // The currency on each line is what the service compares with the pair's base and
            // quote currencies.
            Database.save("md_yieldline", new DynamicObject("billno", "YC-" + currency,
                    "currency", new DynamicObject("number", currency)));
        }
    }

    private static JSONObject define(JSONObject data, int index) {
        return data.getJSONArray("define").getJSONObject(index);
    }

    private static JSONObject input(JSONObject data, int index) {
        return data.getJSONArray("quoteinput").getJSONObject(index);
    }

    private static BeforeImportDataEventArgs event(JSONObject data, String importType) {
        JSONObject option = new JSONObject();
        option.put("importtype", importType);
        return new BeforeImportDataEventArgs(1, data, null, option);
    }

    /**
     * A fresh copy is parsed on each call so no change carries over, and the JSON text is passed
     * rather than an event, so the caller's object is never rewritten.
     */
    private String refused(String importType, Consumer<JSONObject> change) {
        JSONObject data = JSON.parseObject(QUOTE);
        change.accept(data);
        return assertThrows(KDBizException.class, () -> service.beforeImportData(data.toJSONString(), importType))
                .getMessage();
    }

    private void assertRefused(String expected, Consumer<JSONObject> change) {
        String message = refused("new", change);
        assertTrue(message.contains(expected), message);
    }

    @Test
    void aValidQuotePassesAndComesBackNormalized() {
        JSONObject data = JSON.parseObject(QUOTE);
        // The event form is used here so the normalized data can be read back from the same
        // object.
        service.beforeImportData(event(data, "new"));

        JSONArray rows = data.getJSONArray("quoteinput");
        // Four rows go in and three come out: the EUR/CNY 1M row is dropped because that pair's
        // forwards come from yield curves.
        assertEquals(3, rows.size());
        // Mid values are the average of buy and sell at scale 10: (7.1000 + 7.1020) / 2 = 7.101,
        // (15 + 5) / 2 = 10 and (7.7000 + 7.7040) / 2 = 7.702.
        assertEquals(new BigDecimal("7.1010000000"), rows.getJSONObject(0).get("midprice"));
        assertEquals(new BigDecimal("10.0000000000"), rows.getJSONObject(1).get("midpoints"));
        assertEquals(new BigDecimal("7.7020000000"), rows.getJSONObject(2).get("midprice"));
        // USD/CNY gave no date rule or spot delay, so sys and 0 are filled in; its HKD middle
        // currency is removed because neither of its methods is a cross rate.
        assertEquals("sys", define(data, 0).get("daterule"));
        assertEquals(0, define(data, 0).get("spotdelay"));
        assertFalse(define(data, 0).containsKey("midcurrency"));
        assertFalse(define(data, 0).containsKey("lcuryieldcurve"));
        // The curve-derived pair has its forward quotation blanked but keeps its curves, and the
        // cross-rate pair keeps its middle currency.
        assertEquals("", define(data, 1).get("fowardquotation"));
        assertTrue(define(data, 1).containsKey("rcuryieldcurve"));
        assertTrue(define(data, 2).containsKey("midcurrency"));
        // The history tip flag is absent when no quote with the same number is stored.
        assertFalse(data.containsKey("issavehistorytip"));
    }

    @Test
    void overrideNeedsTheStoredQuoteAndKeepsItsPairs() {
        // override requires FQ-1 to be stored already, while newandoverride accepts the quote
        // without it.
        assertTrue(refused("override", data -> { }).contains("该外汇报价编号不存在"));
        service.beforeImportData(QUOTE, "newandoverride");

        // The stored quote holds only USD/CNY, which matches, so the import passes and sets
        // issavehistorytip.
        DynamicObject stored = Database.save("md_forexquote", new DynamicObject("billno", "FQ-1",
                "issuetime", TcDateUtils.stringToDate("2026-12-17 09:00:00", "yyyy-MM-dd HH:mm:ss"),
                "define", new DynamicObjectCollection(new DynamicObject("quotetype", "USD/CNY"))));
        JSONObject data = JSON.parseObject(QUOTE);
        service.beforeImportData(event(data, "newandoverride"));
        assertEquals(true, data.get("issavehistorytip"));

        // Adding CNY/USD to the stored quote makes override refuse USD/CNY as inconsistent with
        // the stored pair.
        stored.getDynamicObjectCollection("define").add(new DynamicObject("quotetype", "CNY/USD"));
        assertTrue(refused("override", d -> { }).contains("USD/CNY货币对报价方式与原报价方式CNY/USD不一致"));
    }

    @Test
    void defineRulesRefuseTheQuote() {
        // Each line breaks one rule in an otherwise valid quote: a duplicated pair, a pair written
        // as one currency, a cross rate with no or a wrong middle currency, a curve-derived pair
        // with specified dates, a missing, unknown or wrong-currency curve, a missing forward
        // quotation or date axis, and date-adjustment fields under specified dates.
        assertRefused("USD/CNY货币对报价方式，有重复。", d -> d.getJSONArray("define").add(define(d, 0)));
        assertRefused("“USD”货币对外汇报价方式格式有误。", d -> define(d, 0).put("quotetype", "USD"));
        assertRefused("EUR/USD货币对报价方式，即期汇率或者远期汇率选择“交叉汇率计算”，中间币种不能为空。",
                d -> define(d, 2).remove("midcurrency"));
        assertRefused("EUR/USD货币对报价方式，录入的中间币种有误", d -> define(d, 2).put("midcurrency", define(d, 0).get("midcurrency")));
        assertRefused("EUR/CNY货币对报价方式，交叉汇率计算或收益率曲线推导，日期必须选择“系统生成”。",
                d -> define(d, 1).put("daterule", "specify"));
        assertRefused("必须录入对应币种收益率曲线", d -> define(d, 1).remove("rcuryieldcurve"));
        assertRefused("录入的基准币种收益率曲线YC-GBP不存在", d -> define(d, 1).put("lcuryieldcurve", JSON.parseObject("{\"number\":\"YC-GBP\"}")));
        // Putting YC-CNY in the base slot of EUR/CNY fails because that line was saved with
        // currency CNY, not EUR.
        assertRefused("基准币种收益率曲线的币种和货币对基准币种不一致", d -> define(d, 1).put("lcuryieldcurve", define(d, 1).get("rcuryieldcurve")));
        assertRefused("USD/CNY货币对报价方式，缺少远期汇率录入方式", d -> define(d, 0).remove("fowardquotation"));
        assertRefused("USD/CNY货币对报价方式，需录入远期日期轴", d -> define(d, 0).remove("dateaxis"));
        // fluentPut returns the define itself, so the second put lands on the same object.
        assertRefused("日历、日期调整方式、即期偏移不可输入数据", d -> define(d, 0).fluentPut("daterule", "specify").put("spotdelay", "1"));
    }

    @Test
    void inputRowsMustMatchTheDefines() {
        // Row rules: an input pair with no define, two Spot rows for USD/CNY, a missing axis term,
        // an outright price on a points row, and a zero forward point counted as empty.
        assertRefused("GBP/CNY定义输入的货币对报价方式与报价录入的货币对报价方式不一致",
                d -> input(d, 0).put("input_quotetype", "GBP/CNY"));
        assertRefused("报价录入的货币对报价方式， 存在重复。", d -> input(d, 1).put("term", "Spot"));
        assertRefused("USD/CNY货币对报价方式对应的报价录入的期限和选择的远期日期轴未保持一致，缺少期限1M等",
                d -> d.getJSONArray("quoteinput").remove(1));
        assertRefused("远期汇率录入方式和报价录入数据类型不一致", d -> input(d, 1).put("buyprice", "7.1"));
        assertRefused("卖出价远期点数（BP）为空", d -> input(d, 1).put("sellpoints", "0"));
    }

    @Test
    void rowFaultsAreGatheredIntoOneRefusal() {
        // Three faults in separate rows come back as one message, one line each ending in a
        // newline, here in row order.
        String message = refused("new", d -> {
            // 15 buy points against 5 sell pass in the valid quote, yet 30 against 5 is refused as
            // buy above sell, so the check is not a plain comparison of the two point values.
            input(d, 1).put("buypoints", "30");
            input(d, 2).put("buypoints", "1");
            // 2M is not a point of DA-1.
            d.getJSONArray("quoteinput").add(JSON.parseObject(
                    "{\"input_quotetype\":\"USD/CNY\",\"term\":\"2M\",\"buypoints\":\"1\",\"sellpoints\":\"2\"}"));
        });
        assertEquals("买入价大于卖出价，数据错误，请修改后重新导入。\n"
                + "报价录入Spot行只能录入买入价或卖出价，不能录入远期点数。\n"
                + "USD/CNY货币对报价方式，对应的报价录入的期限和选择的远期日期轴未保持一致，时间轴不存在2M等轴点，请修改后重新导入。\n", message);
    }

    @Test
    void specifiedDatesMustBeGivenInRangeAndRising() {
        // Switching USD/CNY to specified dates makes a date required on its rows.
        Consumer<JSONObject> specify = d -> define(d, 0).put("daterule", "specify");
        assertRefused("USD/CNY货币对报价方式，导入的数据中输入的日期不能为空", specify);
        // The date rule stays at its default of sys here, so an entered date is refused.
        assertRefused("USD/CNY货币对报价方式，导入的数据中日期选择系统生成，不支持手工输入日期", d -> input(d, 0).put("date", "2026-12-16"));
        String message = refused("new", specify.andThen(d -> {
            // 2026-12-21 is five calendar days after the 2026-12-16 issue time, outside 0 to 2
            // working days, and giving the 1M row the same date breaks the rising order, so both
            // faults land in one message.
            input(d, 0).put("date", "2026-12-21");
            input(d, 1).put("date", "2026-12-21");
        }));
        assertTrue(message.contains("USD/CNY的Spot行输入的日期必须在录入的发布日+0,1,2个工作日内。"), message);
        assertTrue(message.contains("USD/CNY导入的数据中输入的下一日期要大于上一日期"), message);
    }
}
