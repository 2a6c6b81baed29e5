// Stand-in for the scmc report framework's kd.bplat.scmc.report.conf.SrcBlockConf: one source block of a report, its
// source entity, base filter and map from report column to full source field path.
package kd.bplat.scmc.report.conf;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private final String srcEntity;
    private QFilter dataFs;
    private final Map<String, String> repoColFullSrcColMap;

    public SrcBlockConf(String srcEntity, QFilter dataFs, Map<String, String> repoColFullSrcColMap) {
        this.srcEntity = srcEntity;
        this.dataFs = dataFs;
        this.repoColFullSrcColMap = repoColFullSrcColMap;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }
}
