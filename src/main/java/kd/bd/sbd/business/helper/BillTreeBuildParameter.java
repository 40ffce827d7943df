package kd.bd.sbd.business.helper;

import java.util.HashSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 单据显示树建树参数对象
 */
public class BillTreeBuildParameter {
    // 当前单据元数据集合对象
    private MainEntityType mainType = null;
    // 当前展示实体对象集合
    private HashSet<String> selectedEntity = new HashSet<String>();
    // 应用函数实体属性对象
    private IDataEntityProperty matchedProperty = null;
    // 应用函数实体属性Java类对象
    private Class<?> matchedClassType = null;
    // 仅过滤物理字段,默认为true
    private boolean onlyPhysicsField = true;
    // 是否动态类文本类型
    private boolean dynamicText = false;
    //是否包含主键对象
    private boolean includePKField = false;
    //仅过滤系列号子实体字段
    private boolean onlySeqField = false;

    /**
     * Only the main type is set here. The selection stays empty, onlyPhysicsField is true, and the
     * other flags are false.
     */
    public BillTreeBuildParameter( MainEntityType mainType ){
        this.mainType = mainType;
    }

    /**
     * The selected entities are copied into this object's own set, so later changes to the
     * caller's set are not seen. Null leaves the set empty.
     */
    public BillTreeBuildParameter( MainEntityType mainType, HashSet<String> selectedEntity, IDataEntityProperty matchedProperty ){
        this.mainType = mainType;
        if( selectedEntity != null ){
            this.selectedEntity.addAll( selectedEntity );
        }
        this.matchedProperty = matchedProperty;
    }

    /**
     * Sets the matched class rather than the matched property. The other constructor does the
     * reverse.
     */
    public BillTreeBuildParameter( MainEntityType mainType, HashSet<String> selectedEntity, Class<?> matchedClassType ){
        this.mainType = mainType;
        if( selectedEntity != null ){
            this.selectedEntity.addAll( selectedEntity );
        }
        this.matchedClassType = matchedClassType;
    }

    /**
     * Getter method for property <tt>mainType</tt>.
     * 
     * @return property value of mainType
     */
    public MainEntityType getMainType(){
        return mainType;
    }

    /**
     * Setter method for property <tt>mainType</tt>.
     * 
     * @param mainType value to be assigned to property mainType
     */
    public void setMainType( MainEntityType mainType ){
        this.mainType = mainType;
    }

    /**
     * Getter method for property <tt>selectedEntity</tt>.
     * 
     * @return property value of selectedEntity
     */
    public HashSet<String> getSelectedEntity(){
        // Returns the live set, not a copy. There is no setter, so the selection is changed by
        // editing this set.
        return selectedEntity;
    }

    /**
     * Getter method for property <tt>matchedProperty</tt>.
     * 
     * @return property value of matchedProperty
     */
    public IDataEntityProperty getMatchedProperty(){
        return matchedProperty;
    }

    /**
     * Setter method for property <tt>matchedProperty</tt>.
     * 
     * @param matchedProperty value to be assigned to property matchedProperty
     */
    public void setMatchedProperty( IDataEntityProperty matchedProperty ){
        this.matchedProperty = matchedProperty;
    }

    /**
     * Getter method for property <tt>matchedClassType</tt>.
     * 
     * @return property value of matchedClassType
     */
    public Class<?> getMatchedClassType(){
        return matchedClassType;
    }

    /**
     * Setter method for property <tt>matchedClassType</tt>.
     * 
     * @param matchedClassType value to be assigned to property matchedClassType
     */
    public void setMatchedClassType( Class<?> matchedClassType ){
        this.matchedClassType = matchedClassType;
    }

    /**
     * Getter method for property <tt>onlyPhysicsField</tt>.
     * 
     * @return property value of onlyPhysicsField
     */
    public boolean isOnlyPhysicsField(){
        return onlyPhysicsField;
    }

    /**
     * Setter method for property <tt>onlyPhysicsField</tt>.
     * 
     * @param onlyPhysicsField value to be assigned to property onlyPhysicsField
     */
    public void setOnlyPhysicsField( boolean onlyPhysicsField ){
        this.onlyPhysicsField = onlyPhysicsField;
    }

    /**
     * Getter method for property <tt>dynamicText</tt>.
     * 
     * @return property value of dynamicText
     */
    public boolean isDynamicText(){
        return dynamicText;
    }

    /**
     * Setter method for property <tt>dynamicText</tt>.
     * 
     * @param dynamicText value to be assigned to property dynamicText
     */
    public void setDynamicText( boolean dynamicText ){
        this.dynamicText = dynamicText;
    }

    /**
     * Getter method for property <tt>includePKField</tt>.
     * 
     * @return property value of includePKField
     */
    public boolean isIncludePKField(){
        return includePKField;
    }

    /**
     * Setter method for property <tt>includePKField</tt>.
     * 
     * @param includePKField value to be assigned to property includePKField
     */
    public void setIncludePKField( boolean includePKField ){
        this.includePKField = includePKField;
    }

    /**
     * 仅系列号实体的字段属性
     * @return
     */
    public boolean isOnlySeqField(){
        return onlySeqField;
    }

    /**
     * 仅系列号实体字段属性
     * @param onlySeqField
     */
    public void setOnlySeqField( boolean onlySeqField ){
        this.onlySeqField = onlySeqField;
    }
}
