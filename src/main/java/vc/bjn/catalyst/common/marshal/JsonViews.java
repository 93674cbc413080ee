package vc.bjn.catalyst.common.marshal;

/** Jackson views that select which fields a serialized entity shows. */
public class JsonViews {

    /** Fields carried in messages over the broker. */
    public interface AMQP {
    }
}
