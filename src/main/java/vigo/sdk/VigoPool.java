/*
 * Recycles objects: getObject pops one from a VigoSyncStack and asks the factory for a new one
 * only when the pop returns null, and setFree pushes objects back.
 */
package vigo.sdk;

public class VigoPool<T>
{
    public interface ObjectFactory<T>
    {
        public T newInstance();
    }

    private final VigoSyncStack<T> mObjects;
    private final ObjectFactory<T> mObjectFactory;

    public VigoPool(ObjectFactory<T> objectFactory)
    {
        mObjectFactory = objectFactory;
        mObjects = new VigoSyncStack<T>();
    }

    public T getObject()
    {
        T ret = mObjects.pop();
        if (ret == null)
            ret = mObjectFactory.newInstance();
        return ret;
    }

    public void setFree(T o)
    {
        mObjects.push(o);
    }
}
