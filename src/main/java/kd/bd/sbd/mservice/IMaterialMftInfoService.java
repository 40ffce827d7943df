package kd.bd.sbd.mservice;

import java.util.Map;

/**
 * 物料生产信息服务（微服务 bd.sbd.IMaterialMftInfoService）
 */
public interface IMaterialMftInfoService {

    /**
     * 同步物料属性到物料生产信息
     *
     * @param mftIdAttrMap 物料生产信息 id -> 物料属性
     * @return successIds：更新成功的 id 列表；errorMap：id -> 错误信息
     */
    Map<String, Object> materialMftInfoAttrSync(Map<Long, String> mftIdAttrMap);
}
