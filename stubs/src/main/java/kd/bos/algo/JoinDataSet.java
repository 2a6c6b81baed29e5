// Stand-in for the platform's kd.bos.algo.JoinDataSet: a join being built. on(left, right) can be chained;
// select(names) takes each name from the left side first, then from the right; select(left, right) takes each
// list from its own side. A null key matches nothing; an outer join keeps its unmatched rows with the other
// side's columns null.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.stub.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<>();
    private String[] items;
    private int[] sides;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[] {left.meta.getFieldIndex(leftField), right.meta.getFieldIndex(rightField)});
        return this;
    }

    public JoinDataSet select(String[] names) {
        items = names;
        sides = new int[names.length];
        Arrays.fill(sides, DataSet.LEFT_FIRST);
        return this;
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        items = Arrays.copyOf(leftNames, leftNames.length + rightNames.length);
        System.arraycopy(rightNames, 0, items, leftNames.length, rightNames.length);
        sides = new int[items.length];
        Arrays.fill(sides, leftNames.length, items.length, DataSet.RIGHT);
        return this;
    }

    public DataSet finish() {
        boolean fromRight = type == JoinType.RIGHT;
        List<Object[]> outer = fromRight ? right.rows : left.rows;
        List<Object[]> inner = fromRight ? left.rows : right.rows;
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] o : outer) {
            boolean hit = false;
            for (Object[] in : inner) {
                Object[] l = fromRight ? in : o;
                Object[] r = fromRight ? o : in;
                if (matches(l, r)) {
                    hit = true;
                    pairs.add(new Object[][] {l, r});
                }
            }
            if (!hit && type != JoinType.INNER) {
                pairs.add(fromRight ? new Object[][] {null, o} : new Object[][] {o, null});
            }
        }
        return DataSet.project(left.meta, right.meta, pairs, items, sides);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] k : keys) {
            if (l[k[0]] == null || r[k[1]] == null || !Values.eq(l[k[0]], r[k[1]])) {
                return false;
            }
        }
        return true;
    }
}
