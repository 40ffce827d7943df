/*
 * Works out which organizations may be offered as create organizations for data tied to one
 * material, and can push that set into a list's filter. getInfoCreateOrg takes the entity's
 * create-org list and keeps those the material's control strategy allows (getCtrlOrg). It then
 * keeps only those that are one of the material's group-detail create orgs or lie under one in the
 * material control view (getAllSubordinateOrgs). getDataByType turns a reference field holding
 * either an object or an id into a Long id.
 */
package kd.bd.sbd.business.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialInfoHelper {

	/**
	 * Control strategy codes, matched against the material's ctrlstrategy value in getCtrlOrg; any
	 * other value gives an empty set there.
	 */
	public static final String ctrlstrategy_cu_assign = "1";
	// 自由指定
	public static final String ctrlstrategy_cu_free_assign = "2";
	// 全局共享
	public static final String ctrlstrategy_global_share = "5";
	// 集团共享
	public static final String ctrlstrategy_cu_share = "6";
	// 禁止复制
	public static final String ctrlstrategy_private = "7";

	public List<Long> getInfoCreateOrg(BaseShowParameter baseShowParameter, DynamicObject ctrlview) {

		String entity = baseShowParameter.getFormId();
		String appId = baseShowParameter.getAppId();
		List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appId);
		// Read from the custom parameter materialid; it drives every lookup below.
		Long material = (Long) baseShowParameter.getCustomParam("materialid");

		DynamicObject materialCtrlview = BaseDataServiceHelper.getCtrlview("bd_material");
		Long materialViewId = materialCtrlview.getLong("id");

		// Null means global share (code 5) and lifts the control restriction below; an empty set,
		// from an unknown strategy, leaves nothing allowed.
		Set<Long> baseDataOutIdSet = this.getCtrlOrg(material, materialViewId);
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail",
				"createorg", new QFilter[] { new QFilter("material", "=", material) });
		Set<Long> orgs = new HashSet<>(loadFromCache.size());
		for (DynamicObject detail : loadFromCache.values()) {
			Long orgId = MaterialInfoHelper.getDataByType(detail.get("createorg"));
			orgs.add(orgId);
		}

		Set<Long> allchildOrgs = this.getAllSubordinateOrgs(materialViewId, orgs);
		// getAllSubordinateOrgs returns descendants only, so the group-detail orgs themselves are
		// added back here.
		allchildOrgs.addAll(orgs);

		List<Long> useOrgs = new ArrayList<>();
		// Both loops below are intersections that keep the order of createOrgs. Example:
		// createOrgs [100, 200, 300], control set {100, 300} and subtree {300, 400} give useOrgs
		// [100, 300] and a result of [300].
		if (baseDataOutIdSet == null) {
			useOrgs.addAll(createOrgs);
		} else {
			for (Long createOrgItem : createOrgs) {
				long createOrg = createOrgItem;
				for (Long baseDataOutItem : baseDataOutIdSet) {
					long baseDataOutId = baseDataOutItem;
					if (createOrg == baseDataOutId) {
						useOrgs.add(createOrg);
					}
				}
			}
		}

		List<Long> allUseOrgs = new ArrayList<>();
		for (Long useOrgItem : useOrgs) {
			long useOrg = useOrgItem;
			for (Long childOrgItem : allchildOrgs) {
				long childOrg = childOrgItem;
				if (useOrg == childOrg) {
					allUseOrgs.add(useOrg);
				}
			}
		}

		return allUseOrgs;
	}

	/**
	 * Maps the material's control strategy to the orgs allowed to use it. Assigned strategies (1,
	 * 2) read the registered use orgs plus the create org. Group share (6) takes the create org
	 * and every org under it in the given view, and private (7) takes only the create org. Global
	 * share (5) returns null for no restriction, and any other code gives an empty set.
	 */
	private Set<Long> getCtrlOrg(Long materialId, Long orgViewId) {

		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_material");
		String dbRouteKey = entityType.getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);

		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
				"ctrlstrategy,createorg");
		String ctrlStrategy = material.getString("ctrlstrategy");
		Set<Long> createOrgSet = new HashSet<>();
		Long createOrgId = MaterialInfoHelper.getDataByType(material.get("createorg"));
		createOrgSet.add(createOrgId);
		Set<Long> materialCtrlOrgIdSet = new HashSet<>();

		if (ctrlstrategy_cu_assign.equals(ctrlStrategy) || ctrlstrategy_cu_free_assign.equals(ctrlStrategy)) {
			// 指定使用组织
			String sql = "select fuseorgid useorg from t_bd_materialusereg where FdataID = " + materialId;

			materialCtrlOrgIdSet = DB.query(dbRoute, sql, null, new ResultSetHandler<Set<Long>>() {
				@Override
				public Set<Long> handle(ResultSet rs) throws Exception {
					Set<Long> set = new HashSet<Long>(rs.getRow());
					while (rs.next()) {
						set.add(rs.getLong("useorg"));
					}
					return set;
				}
			});
			materialCtrlOrgIdSet.add(createOrgId);
		} else if (ctrlstrategy_global_share.equals(ctrlStrategy)) {
			// 全局共享
			return null;
		} else if (ctrlstrategy_cu_share.equals(ctrlStrategy)) {
			// 集团共享
			materialCtrlOrgIdSet = getAllSubordinateOrgs(orgViewId, createOrgSet);
			materialCtrlOrgIdSet.add(createOrgId);
		} else if (ctrlstrategy_private.equals(ctrlStrategy)) {
			materialCtrlOrgIdSet = createOrgSet;
		}
		return materialCtrlOrgIdSet;
	}

	/**
	 * Returns the enabled, unfrozen, status C orgs that lie strictly below any given org in the
	 * view, matched by longnumber prefix; the given orgs themselves are not in the result.
	 */
	private Set<Long> getAllSubordinateOrgs(Long orgViewId, Set<Long> orgs) {
		QFilter orgFilter = new QFilter("org", "in", orgs);
		QFilter viewFilter = new QFilter("view", "=", orgViewId);
		QFilter freezeFilter = new QFilter("isfreeze", "=", false);
		QFilter statusFilter = new QFilter("org.status", "=", "C");
		QFilter enableFilter = new QFilter("org.enable", "=", true);

		QFilter[] filters = { orgFilter, freezeFilter, statusFilter, enableFilter, viewFilter };
		String parentLongNumber = null;
		List<String> parentLongnumberList = new ArrayList<>();
		try (
			DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bd.sbd.business.helper.MaterialInfoHelper.getAllSubordinateOrgs",
				"bos_org_structure", "longnumber", filters, "longnumber");
			) {
			// Rows come sorted by longnumber, so an ancestor is seen before its descendants and
			// only topmost orgs become prefixes. Example: 01, 01!02 and 03 give the prefixes 01!
			// and 03!, because 01!02 starts with 01!.
			for (Row row : dataSet) {
				String longnumber = row.getString("longnumber");
				if (StringUtils.isBlank(longnumber)) {
					continue;
				}
				if (parentLongNumber == null || !longnumber.startsWith(parentLongNumber)) {
					// The appended separator stops 010 from counting as a child of 01, and makes
					// the later like match only descendants, not the org itself.
					parentLongNumber = longnumber + "!";
					parentLongnumberList.add(parentLongNumber);
				}
			}
		}
		Set<Long> childOrgIds = new HashSet<>();
		for (String longnumber : parentLongnumberList) {
			QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "%");
			List<QFilter> qFilters = new ArrayList<>(5);
			qFilters.add(longnumberFilter);
			qFilters.add(freezeFilter);
			qFilters.add(statusFilter);
			qFilters.add(enableFilter);
			qFilters.add(viewFilter);
			try(
				DataSet childDataSet = QueryServiceHelper.queryDataSet("kd.bd.sbd.business.helper.MaterialInfoHelper.getAllSubordinateOrgs.longnumber",
					"bos_org_structure", "org", qFilters.toArray(new QFilter[0]), null);
			){
				for (Row row : childDataSet) {
					childOrgIds.add(row.getLong("org"));
				}
			}

		}
		return childOrgIds;
	}

	public void showCreateOrgFilter(BaseShowParameter baseShowParameter, ListShowParameter lsp) {
		// Restricts the list's rows to the ids that getInfoCreateOrg returns for the same show
		// parameter.
		lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getInfoCreateOrg(baseShowParameter, null)));
	}

	/**
	 * Null input falls into the unrecognized case as well and yields 0L.
	 */
	public static Long getDataByType(Object object) {
		// 无法识别时返回默认值0L
		Long dataId = 0L;
		// 当返回的数据正常时，转换为动态对象类型取主键
		if (object instanceof DynamicObject) {
			DynamicObject createorg = (DynamicObject) object;
			dataId = (Long) createorg.getPkValue();
		} else if (object instanceof Long) {
			// 已是主键值时直接返回
			dataId = (Long) object;
		}
		return dataId;
	}
}
