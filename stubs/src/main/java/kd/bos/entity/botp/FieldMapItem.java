// Stand-in for the platform's kd.bos.entity.botp.FieldMapItem: one field map of a convert rule.
package kd.bos.entity.botp;

public class FieldMapItem {
    private final String targetFieldKey;
    private final String sourceFieldKey;
    private final FieldSumType fieldSumType;

    public FieldMapItem(String targetFieldKey, String sourceFieldKey, FieldSumType fieldSumType) {
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = sourceFieldKey;
        this.fieldSumType = fieldSumType;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public FieldSumType getFieldSumType() {
        return fieldSumType;
    }
}
