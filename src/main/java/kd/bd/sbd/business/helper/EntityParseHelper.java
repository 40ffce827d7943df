/*
 * Resolves dotted property paths against entity metadata into ordered name-to-property maps, turns
 * them into display captions, and builds field-selection trees for a bill's entities.
 * findPropertys follows at most one entry level and two base data levels. buildPropFullCaption
 * uses the first entry of that map to choose a header or entity caption. buildBillTreeNodes links
 * the flat node list from buildFldTreeNodes by parent id. Each field node must pass isMatchType,
 * and base data fields recurse into their referenced types through buildBDFldRefPropNodes.
 */
package kd.bd.sbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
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

public class EntityParseHelper {

	/**
	 * 根据属性全名和主实体类型，解析出Properties，value可能为null
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		// A LinkedHashMap keeps the keys in path order, which buildPropFullCaption relies on. A
		// segment name that repeats overwrites its earlier value but keeps its first position.
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		// The main entity's own name or "billhead" stands for the whole header, so it maps to the
		// primary key under the full name.
		if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}

		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\.");
		// This list starts with every segment and loses its head each time a segment resolves.
		// Whatever is left at the end is joined with dots and stored with a null value.
		List<String> unknownKeys = new ArrayList<>(keys.length);
		for (int i = 0; i < keys.length; i++) {
			unknownKeys.add(keys[i]);
		}
		String key1 = keys[0];
		int nextKeyIndex = 1;
		// A single segment is always stored, with null when the main type has no such property.
		if (keys.length == 1) {
			prop = mainType.findProperty(key1);
			if (prop != null) {
				props.put(key1, prop);
			} else {
				props.put(key1, null);
			}
			unknownKeys.clear();
		} else if (keys.length > 1) {
			prop = mainType.findProperty(key1);
			// An unknown first segment stores the whole path with null, e.g. "nosuch.name" gives
			// {"nosuch.name": null}.
			if (prop == null) {
				props.put(fullPropName, null);
				unknownKeys.clear();
			} else {
				props.put(key1, prop);
				unknownKeys.remove(0);
				String key2 = keys[nextKeyIndex];
				// For an entry, the second segment is looked up on the main type by its plain
				// name, then as "entry.field". The index advances even on a miss; prop is then
				// null, so no later step runs and the rest stays unresolved.
				if (prop instanceof EntryProp) {
					prop = mainType.findProperty(key2);
					if (prop == null) {
						prop = mainType.findProperty(key1 + "." + key2);
					}
					nextKeyIndex++;
					if (prop != null) {
						props.put(key2, prop);
						unknownKeys.remove(0);
					}
				}
				// A base data field descends one level into its referenced type, checking the
				// primary key name before the other fields. For example, "material.number"
				// resolves "number" inside the material's type.
				if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {
					key2 = keys[nextKeyIndex];
					nextKeyIndex++;
					BasedataProp basedataProp = (BasedataProp) prop;
					MainEntityType baseEntityType = (MainEntityType) basedataProp.getComplexType();
					if (baseEntityType.getPrimaryKey().getName().equals(key2)) {
						prop = baseEntityType.getPrimaryKey();
					} else {
						prop = baseEntityType.findProperty(key2);
					}
					if (prop != null) {
						props.put(key2, prop);
						unknownKeys.remove(0);
					}

					// One more base data hop is followed, and deeper segments end in the trailing
					// null entry. For example, "a.b.c.d" with a and b as base data gives a, b and
					// c resolved and {"d": null}.
					if (prop instanceof BasedataProp && keys.length > nextKeyIndex) {
						String key3 = keys[nextKeyIndex];
						nextKeyIndex++;
						BasedataProp refBdProp = (BasedataProp) prop;
						MainEntityType refBaseEntityType = (MainEntityType) refBdProp.getComplexType();
						if (refBaseEntityType.getPrimaryKey().getName().equals(key3)) {
							prop = refBaseEntityType.getPrimaryKey();
						} else {
							prop = refBaseEntityType.findProperty(key3);
						}
						if (prop != null) {
							props.put(key3, prop);
							unknownKeys.remove(0);
						}
					}
				}
			}
		}

		if (unknownKeys.size() > 0) {
			props.put(StringUtils.join(unknownKeys, "."), null);
		}
		return props;
	}

	/**
	 * 根据属性全名构造显示名称
	 */
	public static String buildPropFullCaption(EntityType mainType, String fullPropName) {
		List<String> captions = new ArrayList<>();
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);
		// The first entry decides the leading caption: the header text when its owner is the main
		// type, otherwise the owning entity's display name. An entry uses its item type as the
		// owner.
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
		if (firstProp != null) {
			IDataEntityType parentType = null;
			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			if (parentType instanceof MainEntityType) {
				captions.add(ResManager.loadKDString("单据头", "EntityParseHelper_0", "bd-sbd-business"));
			} else if (parentType instanceof EntityType) {
				LocaleString displayCaption = ((EntityType) parentType).getDisplayName();
				captions.add(displayCaption == null ? "" : displayCaption.toString());
			}
		}

		for (Entry<String, IDataEntityProperty> item : props.entrySet()) {
			// Unresolved segments show their raw key text.
			if (item.getValue() == null) {
				captions.add(item.getKey());
			} else {
				IDataEntityProperty property = item.getValue();
				// An entry adds no caption of its own, because the leading caption already names
				// it. "entryentity.qty" becomes "<entry name>.<qty name>".
				if (property instanceof EntryProp) {
					continue;
				} else if (property instanceof DynamicProperty) {
					LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
					captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
				} else {
					captions.add(item.getKey());
				}
			}
		}
		return StringUtils.join(captions.toArray(), ".");
	}

	/**
	 * 根据属性构造显示名称
	 */
	public static String buildPropFullCaption(IDataEntityProperty property) {
		// Applies the same header-or-entity rule as the path version, but to a single property.
		List<String> captions = new ArrayList<>();

		IDataEntityType parentType = property.getParent();
		if (parentType instanceof MainEntityType) {
			captions.add(ResManager.loadKDString("单据头", "EntityParseHelper_0", "bd-sbd-business"));
		} else if (parentType instanceof EntityType) {
			LocaleString displayCaption = ((EntityType) parentType).getDisplayName();
			captions.add(displayCaption == null ? "" : displayCaption.toString());
		}

		if (property instanceof DynamicProperty) {
			LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
			captions.add(displayCaption == null ? property.getName() : displayCaption.toString());
		} else {
			captions.add(property.getName());
		}

		return StringUtils.join(captions.toArray(), ".");
	}

	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainType = parameter.getMainType();
		// The root's id is the main entity name, which is the parent id that buildFldTreeNodes
		// gives every entity node. Its display name is converted without a null check.
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());

		billNode.setIsOpened(true);
		List<TreeNode> fldNodes = buildFldTreeNodes(parameter);
		// All nodes are indexed before linking, so a child listed before its parent (as base data
		// children are) still finds that parent.
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(fldNodes.size());
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}

		// A node whose parent id matches no node is reparented under the root; this is how every
		// entity node gets attached.
		for (TreeNode node : fldNodes) {
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}

		return billNode;
	}

	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();

		MainEntityType mainType = parameter.getMainType();
		HashSet<String> selectedEntity = new HashSet<String>();
		// An empty selection means every entity of the main type.
		selectedEntity.addAll(parameter.getSelectedEntity());
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<String>();
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}

		for (Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			if (!selectedEntity.contains(entry.getKey())) {
				continue;
			}
			EntityType entityType = entry.getValue();
			// 不处理单据体分录和关联数据孩子实体
			if (entityType instanceof LinkEntryType || entityType instanceof SubEntryType) {
				continue;
			}

			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "EntityParseHelper_0", "bd-sbd-business");
				// The header node uses the id "billhead", the same key findPropertys treats as the
				// header.
				entityNodeId = "billhead";
			} else if (entityType.getDisplayName() != null) {
				entityNodeName = entityType.getDisplayName().toString();
			}
			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);

			List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();
			// Primary key and sequence nodes go ahead of the other fields of the entity.
			if (parameter.isIncludePKField()) {
				buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}

			// When the target is an entry, only entity nodes and their id and seq nodes are
			// offered. The entity node is added even when none of them match.
			if (parameter.getMatchedProperty() instanceof EntryProp) {
				nodes.add(entityNode);
				IDataEntityProperty seqProp = entityType.getProperty("seq");
				if (seqProp != null) {
					TreeNode seqNode = buildFldTreeNode(seqProp, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
					if (seqNode != null) {
						seqNode.setText(String.format(ResManager.loadKDString("%1$s.序号", "EntityParseHelper_1", "bd-sbd-business"),
								entityType.getDisplayName().toString()));
						entityFldNodes.add(seqNode);
					}
				}
				nodes.addAll(entityFldNodes);
				continue;
			}

			for (IDataEntityProperty property : entityType.getFields().values()) {
				boolean matched = false;
				// Blank-alias fields are skipped when only physical fields are wanted. id and seq
				// are always skipped here because buildPKFldTreeNode handles them.
				if ((parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) // 仅物理字段
						|| "id".equalsIgnoreCase(property.getName()) // 内码ID
						|| "seq".equalsIgnoreCase(property.getName())) {
					continue;
				}

				TreeNode fldNode = buildFldTreeNode(property, parameter.getMatchedProperty(),
						parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
				if (fldNode != null) {
					entityFldNodes.add(fldNode);
					matched = true;
				}
				// Base data fields expand even when they don't match themselves. An unfiltered
				// node is built to parent the referenced fields, and it is listed, after its
				// children, only if some child matched.
				if (property instanceof BasedataProp) {
					if (fldNode == null) {
						fldNode = buildFldTreeNode(property, null, null, entityNode, "", parameter.isDynamicText());
					}

					BasedataProp bdProp = (BasedataProp) property;
					MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
					List<TreeNode> refNodes = buildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(), parameter.getMatchedClassType(),
							fldNode, property.getName(), parameter.isDynamicText());
					if (refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
						if (!matched) {
							entityFldNodes.add(fldNode);
						}
					}
				}
			}

			// An entity with no matching field node is dropped entirely.
			if (entityFldNodes.size() > 0) {
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}
		}

		return nodes;
	}

	/**
	 * Walks a base data type's fields. prefix is the dotted path of base data names from the
	 * entity field, e.g. "material", then "material.group" one level down.
	 */
	private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty, Class<?> matchedClassType,
			TreeNode bdFldNode, String prefix, boolean isDynamicText) {
		List<TreeNode> refNodes = new ArrayList<TreeNode>();
		for (IDataEntityProperty property : bdType.getFields().values()) {
			if (property instanceof EntryProp) {
				// 不支持分录
				continue;
			}
			TreeNode fldNode = buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}

			if (property instanceof BasedataProp) {
				if (fldNode == null) {
					fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdProp = (BasedataProp) property;
				MainEntityType propType = (MainEntityType) bdProp.getComplexType();
				// The child prefix appends this field's name, so referenced fields get ids like
				// "material.group.number".
				String childPrefix = prefix + "." + property.getName();
				List<TreeNode> childRefNodes = buildBDFldRefPropNodes(propType, matchedProperty, matchedClassType, fldNode, childPrefix, isDynamicText);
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

	private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType,
			TreeNode parentNode, String prefix, boolean isDynamicText) {
		TreeNode fldNode = null;
		// The match test runs on the declared property before the cast below.
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);

		DynamicProperty prop = (DynamicProperty) fldProperty;
		if (isMatch && prop != null) {
			// For example, prefix "material" and name "number" give the id "material.number", or
			// "{material.number}" when isDynamicText is set. The text falls back to the name when
			// there is no display name.
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if (isDynamicText) {
				fldNodeId = "{" + fullPropName + "}";
			}
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}

		return fldNode;
	}

	private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
			BillTreeBuildParameter parameter) {
		// The main type's primary key uses an empty prefix. The primary key and seq of other
		// entities are prefixed with the entity name, e.g. "entryentity.id", and their text
		// becomes the resource pattern filled with the entity's display name.
		if (entityType instanceof MainEntityType) {
			TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(),
					entityNode, "", parameter.isDynamicText());
			if (idNode != null) {

				idNode.setText(String.format(ResManager.loadKDString("%1$s.内码", "EntityParseHelper_2", "bd-sbd-business"),
						entityType.getDisplayName().toString()));
				entityFldNodes.add(idNode);
			}
		} else {
			TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(),
					entityNode, entityType.getName(), parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(String.format(ResManager.loadKDString("%1$s.内码", "EntityParseHelper_2", "bd-sbd-business"),
						entityType.getDisplayName().toString()));
				entityFldNodes.add(idNode);
			}

			IDataEntityProperty seqProp = entityType.getProperty("seq");
			if (seqProp != null) {
				TreeNode seqNode = buildFldTreeNode(seqProp, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode,
						entityType.getName(), parameter.isDynamicText());
				if (seqNode != null) {
					seqNode.setText(String.format(ResManager.loadKDString("%1$s.序号", "EntityParseHelper_1", "bd-sbd-business"),
							entityType.getDisplayName().toString()));
					entityFldNodes.add(seqNode);
				}
			}
		}
	}

	private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType) {
		boolean isMatch = true;

		// Both filters must pass, and a null filter always passes. The class filter needs the
		// field to be an instance of matchedClassType.
		if (matchedClassType != null && !matchedClassType.isInstance(fldProperty)) {
			isMatch = false;
		}
		if (matchedProperty != null) {
			// Two base data fields match only when they reference the same base entity id,
			// compared ignoring case. Any other field must be an instance of the matched
			// property's runtime class.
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
