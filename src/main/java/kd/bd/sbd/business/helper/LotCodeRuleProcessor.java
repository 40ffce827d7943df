/*
 * Turns code rules into lot numbers for a document's entry rows, and into serial numbers for a
 * single row. For each row that has a material and an empty lot field, the material's rule is
 * found; for forms listed in formIdToOrgFieldMap the material is first swapped for its inventory
 * info under the row's organization. A LotCodeRuleInfo of segment values is then built from
 * document fields, the row number and constants. Rows sharing a serial dimension draw consecutive
 * values from one stored maximum-serial record, advanced under a distributed lock. The instance
 * fields are overwritten by each public entry call and read by the helpers, so those calls must
 * come first.
 */
package kd.bd.sbd.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.sbd.business.pojo.LotCodeRuleEntryInfo;
import kd.bd.sbd.business.pojo.LotCodeRuleInfo;
import kd.bd.sbd.enums.LotCodeFormatEnum;
import kd.bd.sbd.enums.LotCodeItemTypeEnum;
import kd.bd.sbd.enums.UseModeEnum;
import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LotCodeRuleProcessor {

	/**
	 * Name of the entry collection, taken from the "entryfield" parameter; getLotPropValue
	 * compares each configured field's entry id against it to decide which rows to read.
	 */
	private String entryEntityKey = "";
	
	/**
	 * Row field holding the material, from the "material" parameter. It is set only by the
	 * lot-number path, so getSnCodeNum sees whatever an earlier call on this instance left here,
	 * or "" on a new instance.
	 */
	private String materialKey = "";

	/**
	 * Row field holding an existing lot number; rows where it is non-empty are left alone and get
	 * no generated lot.
	 */
	private String lotKey = "";
	
	/**
	 * True when entryEntityKey is not a direct property of the document type. In that case the
	 * rows are treated as a sub-entry: one parent row number from the "seq" parameter is used for
	 * reads, while each sub-row keeps its own seq as result key.
	 */
	private boolean isSubEntry = false;
	
	private static final String COL_ENTRYFIELD = "entryfield";

	private static final String COL_SUBENTRYFIELD = "subentryfield";

	private static final String COL_MATERIAL = "material";

	private static final String COL_LOTMAP = "lotmap";
	
	private static final String BLANK = " ";
	
	/**
	 * Form ids whose rows carry an organization field. For these forms, lot settings are read from
	 * the material's inventory info for that organization rather than from the row's material
	 * itself.
	 */
	private static Map<String, String> formIdToOrgFieldMap = new HashMap<>(4);
	
	private static Log logger = LogFactory.getLog(LotCodeRuleProcessor.class);
	
	static {
		//生产订单，委外订单 入库时的生产部门
		formIdToOrgFieldMap.put("pom_mftorder", "inwardept");
		formIdToOrgFieldMap.put("pom_xmftorder", "inwardept");
		formIdToOrgFieldMap.put("om_mftorder", "inwardept");
		formIdToOrgFieldMap.put("om_xmftorder", "inwardept");
		
		//电商采购单，电商委外退料单 的收货库存组织
		formIdToOrgFieldMap.put("pm_om_purorderbill", "entryrecorg");
		formIdToOrgFieldMap.put("pm_om_wxpurorderbill", "entryrecorg");
		
		//加工订单、简单工序转移
		formIdToOrgFieldMap.put("prop_mftorder", "inwardept");
		formIdToOrgFieldMap.put("prop_xmftorder", "inwardept");
	}

	/**
	 * 获取当前行对应的批号编码规则生成的批号
	 * @param dataEntity 当前单据
	 * @param params 获取生成的批号编码规则的参数
	 * @return Map<行号, 行对应的批号编码规则生成的批号>
	 */
	public Map<Integer, String> getLotCode(DynamicObject dataEntity, Map<String, String> params){
		// The overload below reads the entry key again from params, so both calls resolve the same
		// collection.
		this.entryEntityKey = params.get(COL_ENTRYFIELD);
		DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(this.entryEntityKey);
		return getLotCode(dataEntity, entry, params);
	}
	
	
	/**
	 * 获取当前行对应的批号编码规则生成的批号
	 * @param dataEntity 当前单据
	 * @param params 获取生成的批号编码规则的参数
	 * @return Map<行号, 行对应的批号编码规则生成的批号>
	 */
	public Map<Integer, String> getLotCode(DynamicObject dataEntity, DynamicObjectCollection entry, Map<String, String> params) {
		this.entryEntityKey = params.get(COL_ENTRYFIELD);
		this.materialKey = params.get(COL_MATERIAL);
		this.lotKey = params.get(COL_LOTMAP);
		// A missing property under this key means the collection is not on the document header and
		// must be a sub-entry, which switches seq handling later on.
		this.isSubEntry = dataEntity.getDataEntityType().getProperties().get(entryEntityKey) == null;
		// lotCodeRuleMap is keyed by row seq; propSeqMap groups seqs that share one serial
		// counter; lotMap and materialNumMap hold each row's rule and material; msgMap holds
		// per-row errors.
		Map<Integer, LotCodeRuleInfo> lotCodeRuleMap = new HashMap<>();
		Map<String, List<Integer>> propSeqMap = new HashMap<>();
		Map<Integer, DynamicObject> lotMap = new HashMap<>();
		Map<Integer, DynamicObject> materialNumMap = new HashMap<>();
		Map<Integer, String> msgMap = new HashMap<>();
		long time1=System.currentTimeMillis();
		String formId = dataEntity.getDataEntityType().getName();
		// Org-mapped forms resolve materials through inventory info per organization; other forms
		// use the row's material directly.
		if(formIdToOrgFieldMap.containsKey(formId)){
			String orgKey = formIdToOrgFieldMap.get(formId);
			// Load inventory info first, because rule ids for these forms come from it and not
			// from the material.
			Map<Object, Map<Object, DynamicObject>> orgToMaterialInvInfoMap = getInvOrgToInvMaterialInfo(entry, orgKey);
			Map<Object, DynamicObject> ruleMaps = getCodeRules(entry, orgToMaterialInvInfoMap, orgKey);
			dealWithLotRule(entry, materialNumMap, lotMap, msgMap, ruleMaps, orgToMaterialInvInfoMap, orgKey);
		}else{
			Map<Object, DynamicObject> ruleMaps = getAllCodeRules(entry);
			for (DynamicObject row:entry) {
				DynamicObject material = row.getDynamicObject(materialKey);
				// Rows without a material, or with a lot number already entered, are skipped and
				// appear in no result map.
				if (material == null || StringUtils.isNotEmpty(row.getString(lotKey))) {
					continue;
				}
				DynamicObject lotCodeRule = null;
				String msg = "";
				try{
					// A null rule means the material is not lot-managed, so the row is skipped. A
					// missing or disabled rule throws, and that message is recorded for the row
					// instead.
					lotCodeRule = getLotCodeRule(material, ruleMaps, row.getInt("seq"));
					if(lotCodeRule==null){
						continue;
					}
				}catch(KDBizException e){
					msg=e.getMessage();
				}
				// The material is stored even for rows that end in an error, but only rows without
				// a message reach lotMap.
				materialNumMap.put(row.getInt("seq"), material);
				if(StringUtils.isEmpty(msg)){
					lotMap.put(row.getInt("seq"), lotCodeRule);
				}else{
					// The "ERROR" prefix is how callers tell a message apart from a generated lot
					// number in the same result map.
					msgMap.put(row.getInt("seq"), "ERROR"+msg);				
				}
			}
		}
		int seq = 0;
		// In sub-entry mode every row is built with the parent row number passed in params;
		// otherwise seq is reassigned per row in the loop below.
		if (isSubEntry) {
			seq = Integer.parseInt(params.get("seq"));
		}
		long time2=System.currentTimeMillis();
		logger.info("封装"+entry.size()+"个物料对应的批号编码规则用时："+(time2-time1)+"ms");
		// No row has a usable rule, so only the collected errors, possibly none, are returned and
		// no lock is taken.
		if(lotMap.size() == 0){
			return msgMap;
		}
		for (Entry<Integer, DynamicObject> seqEntry : lotMap.entrySet()) {
			DynamicObject lotCodeRule = seqEntry.getValue();
			Map<String, DynamicObject> ruleEntryMap = new HashMap<>();
			DynamicObjectCollection lotCodeRuleEntry = lotCodeRule.getDynamicObjectCollection("entryentity");
			List<Object> lotItemIds = new ArrayList<>();
			boolean enableLotAttr = true;
			ILocaleString lotAttrName = null;
			// Segments are gathered in rule order. The first segment whose code item is disabled
			// stops the scan, empties what was gathered and keeps that item's name for the error.
			for (DynamicObject row : lotCodeRuleEntry) {
				enableLotAttr = row.getBoolean("lotprop.enable");
				if (!enableLotAttr) {
					lotAttrName = row.getLocaleString("lotprop.name");
					lotItemIds.clear();
					ruleEntryMap.clear();
					break;
				}
				lotItemIds.add(row.get("lotprop.id"));
				ruleEntryMap.put(row.getString("lotprop.id"), row);
			}
			if (!isSubEntry) {
				seq = seqEntry.getKey();
			}
			if (enableLotAttr) {
				// The first argument is the row number used for field lookups; the second is the
				// row's own seq, which becomes the grouping seq in sub-entry mode.
				LotCodeRuleInfo codeInfo = buildCodeInfo(seq, seqEntry.getKey(), lotItemIds, ruleEntryMap, dataEntity, entry, materialNumMap.get(seqEntry.getKey()), lotCodeRule);
				codeInfo.setRuleId(lotCodeRule.get("id"));
				codeInfo.setMatNumOnly(lotCodeRule.getBoolean("matnumonly"));
				codeInfo.setMaterialId(materialNumMap.get(seqEntry.getKey()).get("id"));
				lotCodeRuleMap.put(seqEntry.getKey(), codeInfo);
				// Only rows whose segments all resolved and that contain a serial segment take
				// part in serial allocation; the others keep their values or error text.
				if (codeInfo.isRight() && codeInfo.isHaveSerial()) {
					setSerialSize(propSeqMap, codeInfo);
				}
			} else {
				msgMap.put(seqEntry.getKey(), "ERROR" + String.format(ResManager.loadKDString("第%1$s行%2$s供应链编码规则的供应链编码属性未启用。", "LotCodeRuleProcessor_6", "bd-sbd-business"), seqEntry.getKey(), lotAttrName));
			}
		}
		// Errors are merged after generation, so rows with a rule problem still appear in the
		// result, under their seq with an "ERROR" text.
		Map<Integer, String> result = getLotCodeNum(lotCodeRuleMap, propSeqMap);
		result.putAll(msgMap);
		return result;
	}
	
	/**
	 * Builds organization id → (master material id → inventory info). It does one cached load per
	 * organization instead of one per row, and only for rows where both organization and material
	 * are set.
	 */
	private Map<Object,Map<Object,DynamicObject>> getInvOrgToInvMaterialInfo(DynamicObjectCollection entry,String orgKey){
		Map<Object,Set<Object>> orgToMasterIds=new HashMap<>(entry.size());
		for(int i=0;i<entry.size();i++){
			DynamicObject row=entry.get(i);
			DynamicObject org = row.getDynamicObject(orgKey);
			DynamicObject material = row.getDynamicObject(materialKey);
			if(org!=null&&material!=null){
				Object orgid=org.get("id");
				Object masterId=material.get("masterid.id");
				// A set per organization removes duplicate master ids when several rows use the
				// same material.
				Set<Object> set=orgToMasterIds.computeIfAbsent(orgid,k->new HashSet());
				set.add(masterId);
			}
		}
		Map<Object,Map<Object,DynamicObject>> orgToMaterialInvInfoMap= new HashMap<>(orgToMasterIds.size());
		for(Entry<Object,Set<Object>> mapping :orgToMasterIds.entrySet()){
			// The base-data filter limits inventory info to records visible to this organization;
			// the key is cast to Long, so organization ids must be Long values.
			QFilter qFilter= BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",(Long)mapping.getKey());
			qFilter.and("masterid.id", "in", mapping.getValue());
			Map<Object, DynamicObject> map = new HashMap(16);
			// The loaded map is re-keyed by master id so rows can find their inventory info from
			// the material's master id.
			Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", qFilter.toArray());
			for(Entry<Object,DynamicObject> dynamicObjectEntry:materialDymLoad.entrySet()){
				DynamicObject invInfo=dynamicObjectEntry.getValue();
				if(invInfo==null){
					continue;
				}
				Object masterid=invInfo.get("masterid.id");
				map.put(masterid,invInfo);
			}
			orgToMaterialInvInfoMap.put(mapping.getKey(), map);
		}
		return orgToMaterialInvInfoMap;
	}
	
	/**
	 * Row loop for org-mapped forms. It works like the plain branch of getLotCode, except that
	 * each material is replaced by its inventory info for the row's organization before the rule
	 * is read. Rows without an organization are skipped.
	 */
	private void dealWithLotRule(DynamicObjectCollection entry, Map<Integer, DynamicObject> materialNumMap,
			Map<Integer, DynamicObject> lotMap, Map<Integer, String> msgMap,Map<Object, DynamicObject> ruleMaps,Map<Object, Map<Object, DynamicObject>> orgToMaterialInvInfoMap,String orgKey){
		for(int i=0;i<entry.size();i++){
			DynamicObject row=entry.get(i);
			DynamicObject org = row.getDynamicObject(orgKey);
			if(org!=null){
				Map<Object, DynamicObject> masterIdToInvInfoMapping= orgToMaterialInvInfoMap.get(org.getPkValue());
				DynamicObject material = row.getDynamicObject("material");
				if (material == null || StringUtils.isNotEmpty(row.getString(lotKey))) {
					continue;
				}else{
					//获取库存物料
					material=masterIdToInvInfoMapping.get(material.get("masterid.id"));
					// A material with no inventory info under this organization is skipped
					// silently rather than reported.
					if(material==null){
						continue;
					}
				}
				DynamicObject lotCodeRule = null;
				String msg = "";
				try{
					lotCodeRule = getLotCodeRule(material, ruleMaps, row.getInt("seq"));
					if(lotCodeRule==null){
						continue;
					}
				}catch(KDBizException e){
					msg=e.getMessage();
				}
				materialNumMap.put(row.getInt("seq"), material);
				if(StringUtils.isEmpty(msg)){
					lotMap.put(row.getInt("seq"), lotCodeRule);
				}else{
					msgMap.put(row.getInt("seq"), "ERROR"+msg);				
				}
			}
		}
	}
	
	/**
	 * 获取当前行的序列号数
	 * @param dataEntity 单据body
	 * @param returnParam 生成序列号批号的参数
	 * @return 序列号数组
	 */
	public List<String> getSnCodeNum(DynamicObject dataEntity, Map<String, Object> returnParam) {
		this.entryEntityKey = (String) returnParam.get(COL_ENTRYFIELD);
		int seq = (int) returnParam.get("seq");
		int afterentitySeq = 0;
		// The sub-row number is optional and defaults to 0.
		if (returnParam.get("afterentitySeq") != null) {
			afterentitySeq = (int) returnParam.get("afterentitySeq");
		}
		boolean hasSubEntry=false;
		String subEntryEntityKey;
		if(returnParam.containsKey(COL_SUBENTRYFIELD)){
			hasSubEntry=true;
			subEntryEntityKey= (String) returnParam.get(COL_SUBENTRYFIELD);
		}else{
			subEntryEntityKey="";
		}
		// 序列号编码规则
		DynamicObject snRule = (DynamicObject) returnParam.get("snrule");
		DynamicObject material = (DynamicObject) returnParam.get("material");
		int size = (int) returnParam.get("size");
		// The full rule is loaded by primary key so its segment rows are available even if the
		// passed rule object is partial.
		DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(snRule.getPkValue(), "bd_lotcoderule");
		Map<String, DynamicObject> ruleEntryMap = new HashMap<>();
		DynamicObjectCollection lotCodeRuleEntry = codeRule.getDynamicObjectCollection("entryentity");
		List<Object> lotItemIds = new ArrayList<>();
		for (DynamicObject row : lotCodeRuleEntry) {
			lotItemIds.add(row.get("lotprop.id"));
			ruleEntryMap.put(row.getString("lotprop.id"), row);
		}
		// When a sub-entry is involved, any code item with a field mapped to that sub-entry makes
		// the rule unusable here, because one row must yield one fixed set of segment values.
		if(hasSubEntry){
			Map<Object, DynamicObject> items = getLotCodeItems(lotItemIds.toArray());
			for(Entry<Object, DynamicObject> obj:items.entrySet()) {
				long count=obj.getValue().getDynamicObjectCollection("entryentity").stream().filter(i->i.getString("entryentityid").equals(subEntryEntityKey)).count();
				if(count>0){
					throw new KDBizException(ResManager.loadKDString("当前行物料序列号编码规则包含子分录字段，请重新配置不包含子分录字段的序列号编码规则。", "LotCodeRuleProcessor_8", "bd-sbd-business"));
				}
			}
		}
		// isSubEntry and materialKey are not reset in this method, so buildCodeInfo and
		// getLotPropValue use the values left by earlier calls on this instance.
		LotCodeRuleInfo codeInfo = buildCodeInfo(seq, afterentitySeq, lotItemIds, ruleEntryMap, dataEntity, dataEntity.getDynamicObjectCollection(this.entryEntityKey), material, codeRule);
		codeInfo.setRuleId(codeRule.get("id"));
		codeInfo.setMatNumOnly(codeRule.getBoolean("matnumonly"));
		codeInfo.setMaterialId(material.get("id"));
		Map<Integer, LotCodeRuleInfo> codeRuleMap = new HashMap<>();
		// Key 0 stands for this single row. The seq list 0..size-1 only gives setMaxSerialNum the
		// count of numbers to reserve.
		codeRuleMap.put(0, codeInfo);
		Map<String, List<Integer>> propSeqMap = new HashMap<>();
		if (codeInfo.isRight() && codeInfo.isHaveSerial()) {
			List<Integer> seqs = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				seqs.add(i);
			}
			propSeqMap.put(codeRule.getString("id"), seqs);
			Integer serialNum = 0;
			long begin = System.currentTimeMillis();
			// This lock name differs from the one used for lot numbers, so serial-number and
			// lot-number allocation do not block each other.
			try (DLock lock = DLock.create("bd/sbd/sncoderule");) {
				lock.lock();
				long end = System.currentTimeMillis();
				logger.info("获取锁的时间：" + (end - begin) + "ms");
				try {
					// Returns the last serial already used. For example, a stored max of 100 with
					// step 1 and size 3 saves 103 and returns 100, so this call issues 101, 102
					// and 103.
					serialNum = setMaxSerialNum(codeRuleMap, propSeqMap.values().iterator().next());
					long end1 = System.currentTimeMillis();
					logger.info("设置最大流水号的时间：" + (end1 - end) + "ms");
				} catch (Exception e) {
					throw new KDBizException(e.getMessage());
				}
			}
			List<String> snNums = new ArrayList<>(size);
			StringBuilder numsb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				numsb.setLength(0);
				// Every number reuses the same resolved segment values; only the serial segment
				// changes.
				for (LotCodeRuleEntryInfo row : codeInfo.getEntry()) {
					// Empty segments are dropped together with their separator.
					if (StringUtils.isEmpty(row.getPropValue())) {
						continue;
					}
					if (numsb.length() > 0) {
						// The separator belongs to the segment being appended and goes before it,
						// so the first non-empty segment never has one.
						numsb.append(row.getSplitsign());
					}
					if (row.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
						serialNum += codeInfo.getStep();
						String seNum = serialNum.toString();
						// Left-pads with zeros to the rule length. For example, length 5 and
						// serial 42 give "00042"; a value longer than the length is kept whole.
						int max = codeInfo.getLenth() - seNum.length();
						for (int j = 0; j < max; j++) {
							numsb.append('0');
						}
						numsb.append(seNum);
					} else {
						numsb.append(row.getPropValue());
					}
				}
				snNums.add(numsb.toString());
			}
			return snNums;
		}else{
			// Tells a rule without a serial segment apart from a rule whose segments failed to
			// resolve, and reports the accumulated segment errors in the second case.
			if(!codeInfo.isHaveSerial()){
				throw new KDBizException(ResManager.loadKDString("编码规则未配置流水号，无法生成序列号。", "LotCodeRuleProcessor_9", "bd-sbd-business"));
			}else{
				throw new KDBizException(codeInfo.getMsg());
			}
		}
	}
	
	/**
	 * 获取当前行的序列号数
	 * @param dataEntity 单据body
	 * @param returnParam 生成序列号批号的参数
	 * @return 序列号数组
	 */
	public List<String> getSnCodeNum(DynamicObject dataEntity, DynamicObjectCollection entry,  Map<String, Object> returnParam) {
		this.entryEntityKey = (String) returnParam.get(COL_ENTRYFIELD);
		int seq = (int) returnParam.get("seq");
		int afterentitySeq = 0;
		if (returnParam.get("afterentitySeq") != null) {
			afterentitySeq = (int) returnParam.get("afterentitySeq");
		}
		// 序列号编码规则
		DynamicObject snRule = (DynamicObject) returnParam.get("snrule");
		DynamicObject material = (DynamicObject) returnParam.get("material");
		int size = (int) returnParam.get("size");
		DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(snRule.getPkValue(), "bd_lotcoderule");
		Map<String, DynamicObject> ruleEntryMap = new HashMap<>();
		DynamicObjectCollection lotCodeRuleEntry = codeRule.getDynamicObjectCollection("entryentity");
		List<Object> lotItemIds = new ArrayList<>();
		for (DynamicObject row : lotCodeRuleEntry) {
			lotItemIds.add(row.get("lotprop.id"));
			ruleEntryMap.put(row.getString("lotprop.id"), row);
		}
		LotCodeRuleInfo codeInfo = buildCodeInfo(seq, afterentitySeq, lotItemIds, ruleEntryMap, dataEntity, entry, material, codeRule);
		codeInfo.setRuleId(codeRule.get("id"));
		codeInfo.setMatNumOnly(codeRule.getBoolean("matnumonly"));
		codeInfo.setMaterialId(material.get("id"));
		Map<Integer, LotCodeRuleInfo> codeRuleMap = new HashMap<>();
		codeRuleMap.put(0, codeInfo);
		Map<String, List<Integer>> propSeqMap = new HashMap<>();
		// If the rule has no serial segment, the else branch below throws codeInfo's message,
		// which is empty unless a segment failed.
		if (codeInfo.isRight() && codeInfo.isHaveSerial()) {
			List<Integer> seqs = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				seqs.add(i);
			}
			propSeqMap.put(codeRule.getString("id"), seqs);
			Integer serialNum = 0;
			long begin = System.currentTimeMillis();
			try (DLock lock = DLock.create("bd/sbd/sncoderule");) {
				lock.lock();
				long end = System.currentTimeMillis();
				logger.info("获取锁的时间：" + (end - begin) + "ms");
				try {
					// The reservation is a read-modify-write of the stored maximum, which is why
					// it runs only while the lock is held.
					serialNum = setMaxSerialNum(codeRuleMap, propSeqMap.values().iterator().next());
					long end1 = System.currentTimeMillis();
					logger.info("设置最大流水号的时间：" + (end1 - end) + "ms");
				} catch (Exception e) {
					throw new KDBizException(e.getMessage());
				}
			}
			List<String> snNums = new ArrayList<>(size);
			StringBuilder numsb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				numsb.setLength(0);
				for (LotCodeRuleEntryInfo row : codeInfo.getEntry()) {
					if (StringUtils.isEmpty(row.getPropValue())) {
						continue;
					}
					if (numsb.length() > 0) {
						numsb.append(row.getSplitsign());
					}
					if (row.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
						serialNum += codeInfo.getStep();
						String seNum = serialNum.toString();
						int max = codeInfo.getLenth() - seNum.length();
						for (int j = 0; j < max; j++) {
							numsb.append('0');
						}
						numsb.append(seNum);
					} else {
						numsb.append(row.getPropValue());
					}
				}
				snNums.add(numsb.toString());
			}
			return snNums;
		}else{
			throw new KDBizException(codeInfo.getMsg());
		}
	}
	
	
	/**
	 * 获取物料上配置的批号规则
	 * @param material
	 * @param ruleMaps
	 * @param seq
	 */
	private DynamicObject getLotCodeRule(DynamicObject material,Map<Object, DynamicObject> ruleMaps,int seq){
		DynamicObject rule=null;
		if (material.getBoolean("enablelot")) {
			Long pk = getRuleIdByMaterial(material);
			if (pk == null||pk == 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行物料没有设置批号编码规则，请设置编码规则。", "LotCodeRuleProcessor_0", "bd-sbd-business"), seq));
			}
			rule = ruleMaps.get(pk);
			boolean enable = rule.getBoolean("enable");
			if (!enable) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行物料的供应链编码规则未启用，请启用或者手动输入。", "LotCodeRuleProcessor_7", "bd-sbd-business"), seq));
			}
		}
		return rule;
	}
	
	/**
	 * 获取所有的物料配置的批号编码规则
	 * @param entry 单据体
	 */
	private Map<Object, DynamicObject> getAllCodeRules(DynamicObjectCollection entry) {
		List<Long> pks = new ArrayList<>();
		for (DynamicObject row : entry) {
			DynamicObject material = row.getDynamicObject(materialKey);
			if (material != null && !StringUtils.isNotEmpty(row.getString(lotKey)) && material.getBoolean("enablelot")) {
				pks.add(getRuleIdByMaterial(material));
			}
		}
		// The cast makes Java call remove(Object) rather than remove(int index), so a zero id is
		// removed instead of the first element.
		pks.remove((Long) 0L);
		// An empty id list returns an empty map without calling the loader.
		if(pks.size()<1){
			return new HashMap<>();
		}else{
			return BusinessDataServiceHelper.loadFromCache(pks.toArray(),"bd_lotcoderule");
		}
	}
	
	/**
	 * 批量获取物料配置的批号编码规则
	 * @param entry 单据体
	 */
	private Map<Object, DynamicObject> getCodeRules(DynamicObjectCollection entry,Map<Object, Map<Object, DynamicObject>> orgToMaterialInvInfoMap, String orgKey) {
		List<Long> pks = new ArrayList<>();
		for (DynamicObject row : entry) {
			DynamicObject material = row.getDynamicObject(COL_MATERIAL);
			DynamicObject org = row.getDynamicObject(orgKey);
			if (material != null && !StringUtils.isNotEmpty(row.getString(lotKey))&&org!=null) {
				Map<Object, DynamicObject> masterToMaterialInvMap= orgToMaterialInvInfoMap.get(org.getPkValue());
				// Lookup is by the organization's primary key in the map built by
				// getInvOrgToInvMaterialInfo.
				material=masterToMaterialInvMap.get(material.get("masterid.id"));
				if(material==null||!material.getBoolean("enablelot")){
					continue;
				}
				pks.add(getRuleIdByMaterial(material));
			}
		}
		pks.remove((Long) 0L);
		if(pks.size()<1){
			return new HashMap<>();
		}else{
			return BusinessDataServiceHelper.loadFromCache(pks.toArray(),"bd_lotcoderule");
		}
	}

	/**
	 * 设置流水号维度
	 * @param propSeqMap  Map<维度，维度中的行号>
	 * @param codeInfo 行要生成的批号构成
	 */
	private void setSerialSize(Map<String, List<Integer>> propSeqMap, LotCodeRuleInfo codeInfo) {
		// Rows share a counter when material (only if material-specific numbering is on),
		// dimension text and rule id all match. For example, dimension "A01" with rule 123 and no
		// material part gives key "A01123"; rows 1 and 3 with that key form the group [1, 3].
		String firstKey = codeInfo.isMatNumOnly() ? codeInfo.getMaterialId().toString() : "";
		String key = firstKey + codeInfo.getPropCol() + codeInfo.getRuleId();
		List<Integer> seqs = propSeqMap.get(key);
		if (seqs == null) {
			seqs = new ArrayList<>();
			// In sub-entry mode getSeq is the sub-row seq, which matches the key used in
			// lotCodeRuleMap.
			seqs.add(codeInfo.getSeq());
			propSeqMap.put(key, seqs);
		} else {
			seqs.add(codeInfo.getSeq());
		}
	}

	/**
	 * 获取单据体所有行的批号
	 * @param lotCodeRuleMap 单据体中所有行的批号构成
	 * @param propSeqMap Map<属性列值+规则id,规则id的行号>
	 * @return 单据体所有行的批号 
	 */
	private Map<Integer, String> getLotCodeNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, Map<String, List<Integer>> propSeqMap) {
		Map<Integer, String> resultMap = new HashMap<>();
		long begin = System.currentTimeMillis();
		try (DLock lock = DLock.create("bd/sbd/lotcoderule");) {
			lock.lock();
			long end = System.currentTimeMillis();
			logger.info("获取锁的时间：" + (end - begin) + "ms");
			try {
				begin = System.currentTimeMillis();
				// Each group reserves one block sized to its row count, so groups with different
				// keys advance separate stored maxima.
				for (List<Integer> seqs : propSeqMap.values()) {
					Integer serialNum = setMaxSerialNum(lotCodeRuleMap, seqs);
					setSerialNum(lotCodeRuleMap, seqs, serialNum);
				}
				end = System.currentTimeMillis();
				logger.info("设置最大流水号的时间：" + (end - begin) + "ms");
			} catch (Exception e) {
				// Any failure while reserving, including a non-numeric start value, surfaces as a
				// business exception with the original message.
				throw new KDBizException(e.getMessage());
			}
		}
		for (Entry<Integer, LotCodeRuleInfo> lotCodeRuleMapEntry : lotCodeRuleMap.entrySet()) {
			Integer seq = lotCodeRuleMapEntry.getKey();
			LotCodeRuleInfo info = lotCodeRuleMapEntry.getValue();
			if (info.isRight()) {
				resultMap.put(seq, buildLotCodeNum(info.getEntry()));
			} else {
				// Rows with unresolved segments get their accumulated messages instead of a lot
				// number.
				resultMap.put(seq, "ERROR" + info.getMsg());
			}
		}
		return resultMap;
	}

	/**
	 * 设置流水号
	 */
	private void setSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs, Integer serialNum) {
		LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));
		StringBuilder sbnum = new StringBuilder();
		for (int seq : seqs) {
			info = lotCodeRuleMap.get(seq);
			serialNum += info.getStep();
			String seNum = serialNum.toString();
			sbnum.setLength(0);
			for (int i = 0; i < info.getLenth() - seNum.length(); i++) {
				sbnum.append('0');
			}
			sbnum.append(seNum);
			for (LotCodeRuleEntryInfo entry : info.getEntry()) {
				// Only the first serial segment of a row gets the value; its placeholder from
				// buildCodeInfo is overwritten.
				if (entry.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
					entry.setPropValue(sbnum.toString());
					break;
				}
			}
		}
	}

	/**
	 * Reads the stored maximum for this rule and dimension, reserves step × row count numbers,
	 * saves the new maximum and returns the value before the reservation. Example: start "1", step
	 * 1, three rows, no record yet gives a return of 0 and a saved 3; the next call returns 3 and
	 * saves 6. Callers hold a lock around this.
	 */
	private Integer setMaxSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs) {
		LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));
		// 插入维度的最大流水号
		List<QFilter> qfilters = new ArrayList<>();
		qfilters.add(new QFilter("lotcoderule", "=", info.getRuleId()));
		// The material filter is added only for material-specific numbering, and the dimension
		// filter only when there is dimension text.
		if (info.isMatNumOnly()) {
			qfilters.add(new QFilter("material", "=", info.getMaterialId()));
		}
		if (StringUtils.isNotEmpty(info.getPropCol())) {
			qfilters.add(new QFilter("accordprop", "=", info.getPropCol()));
		}
		DynamicObject maxSerialEntity = BusinessDataServiceHelper.loadSingle("bd_lotcoderule_maxserial", "id,maxserial",
				qfilters.toArray(new QFilter[qfilters.size()]));
		Integer serialNum = 0;
		int maxSerialNum = 0;
		if (maxSerialEntity == null) {
			maxSerialEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_lotcoderule_maxserial"));
			// With no record yet, start minus one step is returned so the first number issued
			// equals the configured start value; a non-numeric start throws here.
			serialNum = Integer.parseInt(info.getSettingValue().trim()) - info.getStep();
			maxSerialEntity.set("lotcoderule", info.getRuleId());
			maxSerialEntity.set("material", info.getMaterialId());
			maxSerialEntity.set("accordprop", info.getPropCol());
		} else {
			serialNum = maxSerialEntity.getInt("maxserial");
		}
		maxSerialNum = serialNum + info.getStep() * seqs.size();
		maxSerialEntity.set("maxserial", maxSerialNum);
		SaveServiceHelper.save(new DynamicObject[] { maxSerialEntity });
		return serialNum;
	}

	/**
	 * Joins non-empty segment values, placing each segment's own separator before it unless it is
	 * the first value written.
	 */
	private String buildLotCodeNum(List<LotCodeRuleEntryInfo> entry) {
		StringBuilder sb = new StringBuilder();
		for (LotCodeRuleEntryInfo row : entry) {
			if (StringUtils.isEmpty(row.getPropValue())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(row.getSplitsign());
			}
			sb.append(row.getPropValue());
		}
		return sb.toString();
	}

	/**
	 * 构造批号组成规则
	 */
	private LotCodeRuleInfo buildCodeInfo(int seq, int afterentitySeq, List<Object> lotItemIds, Map<String, DynamicObject> ruleEntryMap,
			DynamicObject dataEntity, DynamicObjectCollection entrys, DynamicObject material, DynamicObject lotCodeRule) {
		LotCodeRuleInfo codeInfo = new LotCodeRuleInfo();
		String entityType = dataEntity.getDataEntityType().getName();
		Map<Object, DynamicObject> items = getLotCodeItems(lotItemIds.toArray());
		for (Object id : lotItemIds) {
			DynamicObject item = items.get(id);
			String type = item.getString("type");
			Object pvalue = "";
			String endValue = "";
			DynamicObject ruleRow = ruleEntryMap.get(id.toString());
			LotCodeItemTypeEnum iEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type);
			switch (iEnum) {
			case TXT:
			case DATE:
				boolean matchCurrentBill = false;
				DynamicObjectCollection itemEntry = item.getDynamicObjectCollection("entryentity");
				for (DynamicObject irow : itemEntry) {
					// An item can map fields for several forms; only the first mapping whose form
					// equals this document's type is used.
					matchCurrentBill = irow.getString("appbill.id").equals(entityType);
					if (!matchCurrentBill) {
						continue;
					}
					String prop = irow.getString("billfieldid");
					try {
						pvalue = getLotPropValue(dataEntity, entrys, seq, afterentitySeq, prop, irow);
					}catch(KDBizException e) {
						codeInfo.setRight(false);
						codeInfo.appendMsg(e.getMessage());
					}
					break;
				}
				// A blank value with "isnullgenlot" set gives an empty segment. If a mapping for
				// this form existed, it is an error and continue skips adding the segment. With no
				// mapping for this form, an empty segment is kept silently.
				if (pvalue == null || StringUtils.isEmpty(pvalue.toString().trim())){
					if(item.getBoolean("isnullgenlot")){
						endValue = "";
						break;
					}
					if(matchCurrentBill){
						codeInfo.setRight(false);
						codeInfo.appendMsg(ResManager.loadKDString("物料【{0}】的供应链编码规则，没有获取到【{1}】属性。", "LotCodeRuleProcessor_1", "bd-sbd-business", new Object[]{getMatName(material), item.getString("name")}));
						continue;
					}
					break;
				}
				if (iEnum == LotCodeItemTypeEnum.DATE) {
					String format = ruleEntryMap.get(id.toString()).getString("format");
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					// The value is formatted with the rule row's pattern, so the field must hold a
					// Date or Number for SimpleDateFormat to accept it.
					endValue = sdf.format(pvalue);
					break;
				}
				// Text values are fitted to the rule's length settings by delUseMode.
				endValue = delUseMode(pvalue.toString(), ruleRow);
				break;
			case SEQ:
				// In sub-entry mode seq is the parent row number, so every sub-row gets the same
				// sequence segment.
				endValue = delUseMode(String.valueOf(seq), ruleRow);
				break;
			case SERIALNUM:
				// There is no break here: a serial item falls through to CONST so its start value
				// acts as a placeholder until setSerialNum overwrites it.
				codeInfo.setHaveSerial(true);
				codeInfo.setSettingValue(ruleRow.getString("settingvalue"));
				codeInfo.setLenth(ruleRow.getInt("length"));
				codeInfo.setStep(ruleRow.getInt("step"));
			case CONST:
				endValue = ruleRow.getString("settingvalue");
				break;
			default:
				break;
			}
			// The case change runs for every segment type, but delString2LowUp leaves date
			// segments alone.
			endValue = delString2LowUp(endValue, iEnum, ruleRow.getString("formatvalue"));
			LotCodeRuleEntryInfo entryInfo = new LotCodeRuleEntryInfo(seq, ruleRow.getString("entrysplitsign"), iEnum, endValue, ruleRow.getBoolean("isnumaccord"));
			codeInfo.getEntry().add(entryInfo);
			codeInfo.setSeq(isSubEntry?afterentitySeq:seq);
		}
		if (codeInfo.isRight()) {
			StringBuilder sb = new StringBuilder();
			for (LotCodeRuleEntryInfo entry : codeInfo.getEntry()) {
				// The dimension text joins the values of segments flagged as dimension parts. It
				// is built only when every segment resolved, and it decides which rows share a
				// serial counter.
				if (entry.isNumAccord()) {
					sb.append(entry.getPropValue());
				}
			}
			codeInfo.setPropCol(sb.toString());
		}
		return codeInfo;
	}

	/**
	 * Reads one configured field. An empty entry id means a header field. An id equal to
	 * entryEntityKey means the current row, read at row - 1. Any other id means another
	 * collection, read at the parent row seq - 1. Any read failure becomes a business exception
	 * naming the field.
	 */
	private Object getLotPropValue(DynamicObject dataEntity, DynamicObjectCollection entrys,  int seq,  int afterentitySeq, String prop,
			DynamicObject irow) {
		String key = irow.getString("entryentityid");
		int row=isSubEntry?afterentitySeq:seq;
		if (StringUtils.isNotEmpty(key)) {
			if(key.equalsIgnoreCase(entryEntityKey)) {
				// A two-part path under the material key is redirected to the master material. For
				// example, "material.name" with material key "material" becomes
				// "material.masterid.name".
				if(prop.indexOf('.') > 0 && StringUtils.isNotEmpty(materialKey) && prop.indexOf(materialKey) == 0) {
					String[] props=prop.split("\\.");
					if(props.length==2) {
						prop = props[0] + ".masterid." + props[1];
					}
				}
				// If the entry key is a document property its collection is read directly;
				// otherwise the collection passed in, which is a sub-entry, is used.
				if(dataEntity.getDataEntityType().getProperties().get(key) != null) {
					entrys = dataEntity.getDynamicObjectCollection(key);
				}
				try {
					return entrys.get(row - 1).get(prop);
				}catch(Exception e) {
					throw new KDBizException(String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。", "LotCodeRuleProcessor_4", "bd-sbd-business"),prop));
				}
			}else {
				// In sub-entry mode a collection that is not on the main entity type yields ""
				// instead of an error.
				if(isSubEntry) {
					MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
					if(dataEntityType.findProperty(key) == null) {
						return "";
					}
					entrys = dataEntity.getDynamicObjectCollection(key);
				}
				// An empty collection yields "" rather than an index error.
				if(entrys.size() > 0) {
					try {
						return entrys.get(seq - 1).get(prop);
					}catch(Exception e) {
						throw new KDBizException(String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。", "LotCodeRuleProcessor_4", "bd-sbd-business"),prop));					}
				}else {
					return "";
				}
			}
		}
		try {
			return dataEntity.get(prop);
		}catch(Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。", "LotCodeRuleProcessor_4", "bd-sbd-business"),prop));
		}
	}

	/**
	 * Applies the configured letter case to a segment. Date segments, empty or unknown format
	 * values, and formats other than lower or upper case are returned unchanged.
	 */
	private String delString2LowUp(String endValue, LotCodeItemTypeEnum iEnum, String formatvalue) {
		if (StringUtils.isNotEmpty(formatvalue)) {
			switch (iEnum) {
			case DATE:
				break;
			default:
				LotCodeFormatEnum key = LotCodeFormatEnum.getLotCodeFormatEnumByValue(formatvalue);
				if (key == null) {
					break;
				}
				switch (key) {
				case LOW:
					endValue = endValue.toLowerCase();
					break;
				case UP:
					endValue = endValue.toUpperCase();
					break;
				default:
					break;
				}
				break;
			}
		}
		return endValue;
	}

	/**
	 * TOTAL keeps the value. CUT fits it to the rule length: a longer value keeps its first
	 * characters when cutstyle is set and its last ones otherwise, so "ABCDEF" at length 4 gives
	 * "CDEF". A shorter value is padded with addchar on the right when addstyle is set and on the
	 * left otherwise, so "AB" with "0" gives "00AB". Other modes return "".
	 */
	private String delUseMode(String value, DynamicObject ruleRow) {
		String result = "";
		int ruleLength = ruleRow.getInt("length");
		switch (UseModeEnum.getUseModeEnumEnumByValue(ruleRow.getString("attusingmode"))) {
		case TOTAL:
			result = value;
			break;
		case CUT:
			if (value.length() == ruleLength) {
				return value;
			}
			if (value.length() > ruleRow.getInt("length")) {
				if (ruleRow.getBoolean("cutstyle")) {
					result = value.substring(0, ruleLength);
				} else {
					result = value.substring(value.length() - ruleLength, value.length());
				}
			} else {
				StringBuilder endString = new StringBuilder();
				String settingvalue = ruleRow.getString("addchar");
				for (int i = 0; i < ruleLength - value.length(); i++) {
					// The whole addchar string is appended once per missing character, so the
					// result is exactly the rule length only when addchar is one character long.
					endString.append(settingvalue);
				}
				if (ruleRow.getBoolean("addstyle")) {
					result =  value + endString;
				} else {
					result = endString + value;
				}
			}
		default:
			break;
		}
		return result;

	}

	/**
	 * Inventory info keeps the name on its master material, while a plain material carries its own
	 * name.
	 */
	private String getMatName(DynamicObject material) {
		if (material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo")){
			return material.getString("masterid.name");
		} else {
			return material.getString("name");
		}
	}
	
	/**
	 * Same lookup as getMatName, for the material number.
	 */
	private String getMatNumber(DynamicObject material) {
		if (material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo")){
			return material.getString("masterid.number");
		} else {
			return material.getString("number");
		}
	}
	
	private Long getRuleIdByMaterial(DynamicObject material){
	    return material.getLong("lotcoderule_id");
	}


	/**
	 * Code item definitions are returned keyed by id, the form buildCodeInfo uses to look them up.
	 */
	private Map<Object, DynamicObject> getLotCodeItems(Object[] ids) {
		return BusinessDataServiceHelper.loadFromCache(ids, "bd_lotcodeitem");
	}

    /**
	 *  构造批号样例
	 */
	@Deprecated
	public String buildExampleData(DynamicObjectCollection doc) {
		StringBuilder sb = new StringBuilder();
		int step = 0;
		for (DynamicObject row : doc) {
			if (null == row.getDynamicObject("lotprop")) {
				continue;
			}
			// The separator is added before every row with a code item after the first, even if a
			// constant with no case setting then appends nothing.
			if (step++ != 0) {
				sb.append(row.getString("entrysplitsign"));
			}
			String type = row.getDynamicObject("lotprop").getString("type");
			switch (LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type)) {
			case SERIALNUM:
				int length = row.getInt("length");
				String svalue = row.getString("settingvalue");
				StringBuilder sbnum = new StringBuilder();
				for (int i = 0; i < length - svalue.length(); i++) {
					sbnum.append('0');
				}
				sbnum.append(svalue);
				sb.append(sbnum);
				break;
			case DATE:
				String format = row.getString("format");
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				sb.append(sdf.format(new Date()));
				break;
			case CONST:
				String value = row.getString("formatvalue");
				LotCodeFormatEnum fEnum = LotCodeFormatEnum.getLotCodeFormatEnumByValue(value);
				if (fEnum == null) {
					break;
				}
				switch (fEnum) {
				case LOW:
					sb.append(row.getString("settingvalue").toLowerCase());
					break;
				case UP:
					sb.append(row.getString("settingvalue").toUpperCase());
					break;
				case NORMAL:
					sb.append(row.getString("settingvalue"));
					break;
				default:
					break;
				}
				break;
			default:
				sb.append(row.getDynamicObject("lotprop").getString("name"));
				break;
			}
		}
		return sb.toString();
	}

    /**
	 *  构造批号样例(国际化)
	 */
	public Map<String, String> buildExampleDataForGL(DynamicObjectCollection doc) {
		StringBuilder sb_cn = new StringBuilder();
		StringBuilder sb_en = new StringBuilder();
		StringBuilder sb_tw = new StringBuilder();
		int step = 0;
		for (DynamicObject row : doc) {
			if (null == row.getDynamicObject("lotprop")) {
				continue;
			}
			if (step++ != 0) {
				sb_cn.append(row.getString("entrysplitsign"));
				sb_en.append(row.getString("entrysplitsign"));
				sb_tw.append(row.getString("entrysplitsign"));
			}
			String type = row.getDynamicObject("lotprop").getString("type");
			switch (LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type)) {
			case SERIALNUM:
				int length = row.getInt("length");
				String svalue = row.getString("settingvalue");
				StringBuilder sbnum = new StringBuilder();
				for (int i = 0; i < length - svalue.length(); i++) {
					sbnum.append('0');
				}
				sbnum.append(svalue);
				sb_cn.append(sbnum);
				sb_en.append(sbnum);
				sb_tw.append(sbnum);
				break;
			case DATE:
				String format = row.getString("format");
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				sb_cn.append(sdf.format(new Date()));
				sb_en.append(sdf.format(new Date()));
				sb_tw.append(sdf.format(new Date()));
				break;
			case CONST:
				String value = row.getString("formatvalue");
				LotCodeFormatEnum fEnum = LotCodeFormatEnum.getLotCodeFormatEnumByValue(value);
				if (fEnum == null) {
					break;
				}
				switch (fEnum) {
				case LOW:
					sb_cn.append(row.getString("settingvalue").toLowerCase());
					sb_en.append(row.getString("settingvalue").toLowerCase());
					sb_tw.append(row.getString("settingvalue").toLowerCase());
					break;
				case UP:
					sb_cn.append(row.getString("settingvalue").toUpperCase());
					sb_en.append(row.getString("settingvalue").toUpperCase());
					sb_tw.append(row.getString("settingvalue").toUpperCase());
					break;
				case NORMAL:
					sb_cn.append(row.getString("settingvalue"));
					sb_en.append(row.getString("settingvalue"));
					sb_tw.append(row.getString("settingvalue"));
					break;
				default:
					break;
				}
				break;
			default:
				//需要多语字段名称
				ILocaleString localeString = (ILocaleString) row.getDynamicObject("lotprop").get("name");
				sb_cn.append(localeString.getLocaleValue_zh_CN() == null ? "" : localeString.getLocaleValue_zh_CN());
				sb_en.append(localeString.getLocaleValue_en() == null ? "" : localeString.getLocaleValue_en());
				sb_tw.append(localeString.getLocaleValue_zh_TW() == null ? "" : localeString.getLocaleValue_zh_TW());
				break;
			}
		}
		Map<String, String> hashMap = new HashMap<>();
		// An empty preview is stored as null rather than "" for each language.
		hashMap.put("zh_CN", sb_cn.length()==0?null:sb_cn.toString());
		hashMap.put("en", sb_en.length()==0?null:sb_en.toString());
		hashMap.put("zh_TW", sb_tw.length()==0?null:sb_tw.toString());
		return hashMap;
	}
}
