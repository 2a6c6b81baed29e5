// Stand-in for the platform's kd.bos.entity.report.ReportColumn: a report list column bound to a data column (its
// field key), with how it shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private boolean hyperlink;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }

    public void setScale(int scale) {
    }
}
