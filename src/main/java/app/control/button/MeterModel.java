/*
 * Holds a meter's range and value under the meter component type.
 */
package app.control.button;

/**
 * 单个样式仪表对应的数据模型
 */
public class MeterModel extends RangedModel {
    public MeterModel() {
        super(ComponentFactory.ComponentType.ctrlUIComponentTypeMeter);
    }
}
