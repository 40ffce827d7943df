/*
 * Builds a tree of TreeNode objects that describes a bill's entities and fields, filtered by a
 * BillTreeBuildParameter. buildFldTreeNodes walks every entity of the main type and returns a flat
 * list in which each node carries its parent's id: entity nodes point at the main type name and
 * field nodes point at their entity or basedata node. buildBillTreeNodes then links that flat list
 * into a hierarchy under one root node for the bill. A field node is created only when isMatchType
 * accepts the property against the parameter's matched property and class type. Basedata fields
 * are expanded recursively into their referenced properties, which get dotted ids.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 单据实体解析类
 */
public class LotCodeEntityParseHelper {

	/**
	 * 构造树结构节点
	 * 
	 * @param parameter 树结构建立参数[BillTreeBuildParameter]
	 * @return 节点[TreeNode]
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainType = parameter.getMainType();
		// The root has an empty parent id, and its id is the main type name. No node in fldNodes
		// has that id, so entity nodes, whose parent id is that name, fall through to the null
		// branch below.
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		List<TreeNode> fldNodes = buildFldTreeNodes(parameter);
		// Every node is put in the map before any linking, so the order of nodes in the flat list
		// does not matter. If two nodes share an id, the later one replaces the earlier in the map
		// and receives all children that name that id.
		Map<String, TreeNode> nodeMap = new HashMap<>(fldNodes.size());
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		for (TreeNode node : fldNodes) {
			// 查找节点的父节点
			TreeNode parentNode = nodeMap.get(node.getParentid());
			// The parent is missing for entity nodes and for any node whose parent id is not in
			// the list. Such nodes are re-parented onto the root.
			if (parentNode == null) {
				// 如果找不到父节点直接挂在到单据实体下
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}

	/**
	 * 构造字段结构树节点集合
	 * 
	 * @param parameter 树结构建立参数[BillTreeBuildParameter]
	 * @return 节点集合[TreeNode]
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<>();
		MainEntityType mainType = parameter.getMainType();
		/** 初始化选择的实体类型列表*/
		HashSet<String> selectedEntity = new HashSet<>();
		// When the selected list is empty, the set is refilled with every entity key, so an empty
		// selection means that all entities are included.
		selectedEntity.addAll(parameter.getSelectedEntity());
		/** 如果没有选择实体类型，初始化所有实体类型*/
		if(selectedEntity.size() == 0) {
			selectedEntity = new HashSet<>();
			for(String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}
		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			/** 实体类型没有选择不加入树*/
			if(!selectedEntity.contains(entry.getKey()))
				continue;
			EntityType entityType = entry.getValue();
			// Link entries never produce nodes.
			if (entityType instanceof LinkEntryType)
				continue;
			/** 调整单、拆卸单排除snentity，其它单据排除子分录*/
			if(!("im_adjustbill".equals(mainType.getName()) || "im_disassemblebill".equals(mainType.getName())) ? 
					entityType instanceof SubEntryType : "snentity".equals(entry.getKey()))
				continue;
			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			// The main entity is always given the fixed id billhead and the localized header
			// caption, whatever its real name is.
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "LotCodeEntityParseHelper_0", "bd-sbd-business");
				entityNodeId = "billhead";
			} else {
				if (entityType.getDisplayName() != null)
					entityNodeName = entityType.getDisplayName().toString();
			}
			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);
			/** 概念模型要添加一个父节点，结构为：表名，字段名，字段标题*/
			List<TreeNode> entityFldNodes = new ArrayList<>();
			//在树下添加主键字段标题
			if (parameter.isIncludePKField()) {
				buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}
			// In this branch the entity node is added even when it has no field children. Its own
			// fields are not scanned; only the primary-key and seq nodes are added.
			if (parameter.getMatchedProperty() instanceof EntryProp) {
				/** 把分录实体及分录实体下的matchedProperty放在父节点下*/
				nodes.add(entityNode);
				//树下添加序号
				IDataEntityProperty seqProp = entityType.getProperty("seq");
				if (seqProp != null) {
					// The entity name is used as the prefix, so the node id becomes, for example,
					// entry.seq, and the caption is replaced with the entity display name followed
					// by the sequence label.
					TreeNode seqNode = buildFldTreeNode(seqProp, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, entityType.getName(),
							parameter.isDynamicText());
					if (seqNode != null) {
						seqNode.setText(
								String.format(ResManager.loadKDString("%1$s.序号", "LotCodeEntityParseHelper_1", "bd-sbd-business"),
										entityType.getDisplayName().toString()));
						entityFldNodes.add(seqNode);
					}
				}
				nodes.addAll(entityFldNodes);
			} else {
				// Entity fields are scanned one by one. Basedata fields also pull in their
				// referenced properties under a prefix of the field name, for example
				// material.number.
				for (IDataEntityProperty property : entityType.getFields().values()) {
					/** 只取物理字段时跳过alias为空的字段；排除id、分录序号字段*/
					if ((parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) || "id".equalsIgnoreCase(property.getName()) ||
							"seq".equalsIgnoreCase(property.getName())) {
						continue;
					}

					boolean matched = false;
					TreeNode fldNode = buildFldTreeNode(property, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
					if (fldNode != null) {
						entityFldNodes.add(fldNode);
						matched = true;
					}
					/** 如果字段类型是基础资料，尝试展开它的基础资料属性，从而达到基础资料的属性引用*/
					if (property instanceof BasedataProp) {
						if (fldNode == null) {
							fldNode = buildFldTreeNode(property, null, null, entityNode, "", parameter.isDynamicText());
						}
						BasedataProp bdProp = (BasedataProp) property;
						MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
						List<TreeNode> refNodes = buildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(),
								parameter.getMatchedClassType(), fldNode, property.getName(), parameter.isDynamicText());
						if (refNodes.size() > 0) {
							entityFldNodes.addAll(refNodes);
							if (!matched) {
								entityFldNodes.add(fldNode);
							}
						}
					}
				}
				/** 只有存在业务字段时或者引用字段时，才显示实体*/
				if (entityFldNodes.size() > 0) {
					nodes.add(entityNode);
					nodes.addAll(entityFldNodes);
				}
			}
		}
		return nodes;
	}

	/**
	 * 构造字段结构树节点
	 * 
	 * @param bdType 基础资料实体类型
	 * @param matchedProperty 匹配属性
	 * @param matchedClassType 匹配类型
	 * @param bdFldNode 基础资料字段树节点
	 * @param prefix 前缀：基础字段字段编码.
	 * @return 节点集合[TreeNode]
	 */
	private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText) {
		// Each basedata property is expanded one level deeper with the prefix extended. For
		// example, prefix material and property unit give the child prefix material.unit, so the
		// children get ids such as material.unit.name and the parent id material.unit. Entry
		// properties of the basedata are skipped.
		List<TreeNode> refNodes = new ArrayList<>();
		for (IDataEntityProperty property : bdType.getFields().values()) {
			if (property instanceof EntryProp) continue;
			TreeNode fldNode = buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}
			/** 如果字段类型是基础资料，尝试展开它的基础资料属性，从而达到基础资料的属性引用*/
			if (property instanceof BasedataProp) {
				if (fldNode == null) {
					fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdProp = (BasedataProp) property;
				MainEntityType propType = (MainEntityType) bdProp.getComplexType();
				String childPrefix = prefix + "." + property.getName();
				List<TreeNode> childRefNodes = buildBDFldRefPropNodes(propType, matchedProperty, matchedClassType, fldNode,
						childPrefix, isDynamicText);
				if (childRefNodes.size() > 0) {
					refNodes.addAll(childRefNodes);
					if (!matched) {
						refNodes.add(fldNode);
					}
				}
			}
		}
		return refNodes;
	}

	/**
	 * 构造字段结构树节点
	 * 
	 * @param fldProperty 字段属性[IDataEntityProperty]
	 * @param matchedProperty 匹配的属性[IDataEntityProperty]
	 * @param matchedClassType 匹配的属性类型[Class<?>]
	 * @param parentNode 父节点[TreeNode]
	 * @param prefix 名称的前缀[String]，用于拼接实体名+字段名
	 * @param isDynamicText 是否动态文本[boolean]
	 * @return 节点[TreeNode]
	 */
	private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String prefix, boolean isDynamicText) {
		TreeNode fldNode = null;
		// A null result means that the property did not match. Callers treat null as "no node".
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
		DynamicProperty prop = (DynamicProperty) fldProperty;
		if (isMatch && prop != null) {
			// The id is the dotted path. With dynamic text it is wrapped in braces, for example
			// {material.number}. The parent id comes from parentNode, so it carries braces as well
			// and links stay consistent.
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if (isDynamicText) {
				fldNodeId = "{" + fullPropName + "}";// 动态文本时将字段名前后加上{}
			}
			// The display name is used as the caption, with the property name as a fallback when
			// there is no display name.
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}
		return fldNode;
	}

	/** 构造主键节点*/
	private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
			BillTreeBuildParameter parameter) {
		// The main entity's key gets an unprefixed id, for example id. An entry's key is prefixed
		// with the entity name, for example entry.id, and is followed by that entry's seq node.
		if (entityType instanceof MainEntityType) {
			TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(),
					parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(String.format(ResManager.loadKDString("%1$s.内码", "LotCodeEntityParseHelper_2", "bd-sbd-business"),
						entityType.getDisplayName().toString()));
				entityFldNodes.add(idNode);
			}
		} else {
			TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(),
					parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(String.format(ResManager.loadKDString("%1$s.内码", "LotCodeEntityParseHelper_2", "bd-sbd-business"),
						entityType.getDisplayName().toString()));
				entityFldNodes.add(idNode);
			}
			IDataEntityProperty seqProp = entityType.getProperty("seq");
			// 树下添加序号
			if (seqProp != null) {
				TreeNode seqNode = buildFldTreeNode(seqProp, parameter.getMatchedProperty(),
						parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
				if (seqNode != null) {
					seqNode.setText(String.format(ResManager.loadKDString("%1$s.序号", "LotCodeEntityParseHelper_1", "bd-sbd-business"),
							entityType.getDisplayName().toString()));
					entityFldNodes.add(seqNode);
				}
			}
		}
	}

	/**
	 * 判断两个属性的类型是否匹配
	 * 
	 * @param fldProperty 字段属性[IDataEntityProperty]
	 * @param matchedProperty 匹配属性[IDataEntityProperty]
	 * @param matchedClassType 匹配类型[Class<?>]
	 * @return 是否匹配[boolean]
	 */
	private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType) {
		// The result is true when both filters are null. Each non-null filter can only turn it to
		// false.
		boolean isMatch = true;
		if (matchedClassType != null) {
			if (!matchedClassType.isInstance(fldProperty)) {
				isMatch = false;
			}
		}
		if (matchedProperty != null) {
			// Two basedata properties match only when their base entity ids are equal, ignoring
			// case. Otherwise, the field must be an instance of the matched property's runtime
			// class.
			if (matchedProperty instanceof BasedataProp && fldProperty instanceof BasedataProp) {
				BasedataProp matchedBdProp = (BasedataProp) matchedProperty;
				BasedataProp fldBdProp = (BasedataProp) fldProperty;
				if (!StringUtils.equalsIgnoreCase(matchedBdProp.getBaseEntityId(), fldBdProp.getBaseEntityId())) {
					isMatch = false;
				}
			} else if (!matchedProperty.getClass().isInstance(fldProperty)) {
				isMatch = false;
			}
		}
		return isMatch;
	}

}
