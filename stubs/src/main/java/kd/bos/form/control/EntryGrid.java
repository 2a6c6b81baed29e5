// Stand-in for the platform's kd.bos.form.control.EntryGrid: the grid of an entry and the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
    }
}
