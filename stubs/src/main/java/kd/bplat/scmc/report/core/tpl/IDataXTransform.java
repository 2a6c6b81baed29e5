// Stand-in for the scmc report framework's kd.bplat.scmc.report.core.tpl.IDataXTransform: one step over the report
// data, given the data and giving the changed data.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}
