package testkit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds, stores and reads back test data through the stand-in platform. */
public final class Data {
    private Data() {
    }

    /** A new object of the entity with the given field/value pairs. */
    public static DynamicObject make(String entity, Object... kv) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /** Makes and stores an object; its id is set. */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = make(entity, kv);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Stores an object made or changed before; gives it back. */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds an entry row with the given field/value pairs. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    public static DynamicObject fill(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    public static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    /** The day of a yyyy-MM-dd text, at midnight. */
    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Makes the user current, working in the org of the given id (0: none), and lets them use each of the orgs on the
     * entity in the view type (perm_userorg rows; a null entity or view type stands for any).
     */
    public static void login(long user, long orgId, String entity, String viewtype, DynamicObject... orgs) {
        RequestContext.get().setCurrUserId(user);
        RequestContext.get().setOrgId(orgId);
        for (DynamicObject org : orgs) {
            save("perm_userorg", "user", user, "org", org, "entity", entity, "viewtype", viewtype);
        }
    }

    /** Each row of the data as the values of the columns, joined by spaces. */
    public static List<String> rows(DataSet data, String... cols) {
        List<String> out = new ArrayList<>();
        for (Row row : data) {
            List<String> values = new ArrayList<>();
            for (String col : cols) {
                values.add(String.valueOf(row.get(col)));
            }
            out.add(String.join(" ", values));
        }
        return out;
    }
}
