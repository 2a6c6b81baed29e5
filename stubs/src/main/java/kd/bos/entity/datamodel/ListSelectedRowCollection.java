// Stand-in for the platform's kd.bos.entity.datamodel.ListSelectedRowCollection: picked or selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
