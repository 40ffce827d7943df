package kd.bd.sbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * @Description 追踪号处理Helper类
 */
public class TrackNumberHelper {
    /**
     * 根据来源单据id、分录id、原始物料、物料生产信息自动生成追踪号
     *
     * @param params 封装追踪号相关参数对象
     * @return 追踪号集合
     */
    public static Map<String, Object> autoGenerateTrackNumber(Map params) throws KDException {
        // A new processor is created per call, so no state is shared between calls.
        TrackNumberProcessor tnp = new TrackNumberProcessor();
        return tnp.autoGenerateTrackNumber(params);
    }

    /**
     * 更新追踪号数量，包括批量更新与删除
     * @param trackNumbers 追踪号Map集合，封装了需要更新或删除的追踪号编码、来源单据id、分录id，如："ZZHM20221125000006361&8955129406020883&8955129406025908":{Map.class}<p>
     * 其中，每个追踪号Map对象中包含的字段如下：
     * "deleted":true/false，是否删除，true=删除
     * "type":"成品"/"半成品"/"标准零件"，追踪号类型
     * "producedate":D/String，生产日期
     * "enddate":D/String,到期日期
     * "amount": B/float，追踪号数量
     * "auxpropsid":Long，辅助属性id
     * @throws KDException 如传入参数为空则报异常
     */
    public static void updateTrackNumber(Map<String, Map<String, Object>> trackNumbers) throws KDException {
        // Each key combines the track number code, source bill id and entry id joined by "&".
        // Empty input is rejected with KDException.
        TrackNumberProcessor tnp = new TrackNumberProcessor();
        tnp.updateTrackNumber(trackNumbers);
    }

    /**
     * 删除生成的追踪号
     *
     * @param sourceBillEntryId 来源单据分录分组ID
     * @throws KDException 传入参数为空报错("参数不能为空!")
     */
    public static String deleteTrackNumber(List<String> sourceBillEntryId) throws KDException {
        // Returns the processor's result string unchanged.
        TrackNumberProcessor tnp = new TrackNumberProcessor();
        return tnp.deleteTrackNumber(sourceBillEntryId);
    }

}
