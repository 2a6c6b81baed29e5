// Part of the stand-in platform: a stored reference to base data, kept by entity and id and read back current.
package kd.bos.stub;

public final class Ref {
    public final String entity;
    public final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ref && ((Ref) o).entity.equals(entity) && String.valueOf(((Ref) o).id).equals(String.valueOf(id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }
}
