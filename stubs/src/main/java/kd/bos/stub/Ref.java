// Part of the stand-in platform: a stored reference to base data, kept by entity and id and read back current.
package kd.bos.stub;

public final class Ref {
    public final String entity;
    public final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    /** Values.eq compares multi-select collections by their text, so two references to one object read alike. */
    @Override
    public String toString() {
        return entity + ":" + id;
    }
}
