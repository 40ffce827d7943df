// Stand-in for the host platform's class: reads classpath resource metadata/<name>.json once and builds the type tree.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            synchronized (CACHE) {
                type = CACHE.computeIfAbsent(name, EntityMetadataCache::load);
            }
        }
        return type;
    }

    private static MainEntityType load(String name) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new KDException("metadata not found: " + name);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        MainEntityType type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setDBRouteKey(json.containsKey("dbRoute") ? json.getString("dbRoute") : "sys");
        build(type, json);
        return type;
    }

    private static void build(EntityType type, JSONObject json) {
        type.setDisplayName(new LocaleString(json.getString("caption")));
        type.setAlias(json.getString("alias"));
        JSONObject fields = json.containsKey("fields") ? json.getJSONObject("fields") : new JSONObject();
        if (!fields.containsKey("id")) {
            addField(type, "id", JSON.parseObject("{\"type\":\"long\"}"));
        }
        if (type instanceof EntryType && !fields.containsKey("seq")) {
            addField(type, "seq", JSON.parseObject("{\"type\":\"integer\",\"caption\":\"序号\"}"));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            addField(type, field.getKey(), (JSONObject) field.getValue());
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Object> item : entries.entrySet()) {
            JSONObject entry = (JSONObject) item.getValue();
            String kind = entry.getString("kind");
            EntityType entryType = "subentry".equals(kind) ? new SubEntryType(item.getKey())
                    : "link".equals(kind) ? new LinkEntryType(item.getKey()) : new EntryType(item.getKey());
            build(entryType, entry);
            EntryProp prop = new EntryProp();
            prop.init(item.getKey(), null, entry.getString("caption"), type);
            prop.setItemType(entryType);
            type.addProperty(prop);
        }
    }

    private static void addField(EntityType type, String name, JSONObject def) {
        String fieldType = def.getString("type");
        DynamicProperty prop;
        switch (fieldType) {
            case "text":
                prop = new TextProp();
                break;
            case "localetext":
                prop = new MuliLangTextProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "combo":
            case "mulcombo":
                ComboProp combo = "combo".equals(fieldType) ? new ComboProp() : new MulComboProp();
                JSONObject items = def.getJSONObject("items");
                if (items != null) {
                    for (Map.Entry<String, Object> item : items.entrySet()) {
                        combo.getComboItems().add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                    }
                }
                prop = combo;
                break;
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "qty":
                QtyProp qty = new QtyProp();
                qty.setRelatedUnit(def.getString("unit"));
                prop = qty;
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "basedata":
            case "assistant":
                BasedataProp basedata = "basedata".equals(fieldType) ? new BasedataProp() : new AssistantProp();
                basedata.setBaseEntityId(def.getString("entity"));
                if (def.containsKey("display")) {
                    basedata.setDisplayProp(def.getString("display"));
                }
                if (basedata instanceof AssistantProp) {
                    ((AssistantProp) basedata).setAsstTypeId(def.getString("asstType"));
                }
                prop = basedata;
                break;
            case "mulbasedata":
                MulBasedataProp mulBasedata = new MulBasedataProp();
                mulBasedata.init(name, def.getString("alias"), def.getString("caption"), type);
                mulBasedata.setBaseEntityId(def.getString("entity"));
                prop = mulBasedata;
                break;
            default:
                throw new KDException("unknown field type " + fieldType + " of " + type.getName() + "." + name);
        }
        prop.init(name, def.getString("alias"), def.getString("caption"), type);
        prop.setDefValue(def.get("default"));
        type.addProperty(prop);
    }
}
