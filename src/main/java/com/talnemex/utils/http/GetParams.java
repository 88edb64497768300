/*
 * Ordered list of request parameters in which each name appears at most once. Adding a pair whose
 * name already exists replaces that pair in the same position. Pairs are stored as ParcNVPair
 * copies. Iterators and list iterators work on snapshot copies, so changes made through them never
 * reach this list. Position-based add, set, remove(int), addAll(int, ...) and subList throw
 * UnsupportedOperationException, and name-based add, remove and replace are provided instead.
 */
package com.talnemex.utils.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.NameValuePair;

public class GetParams implements List<NameValuePair>
{
    private final ArrayList<ParcNVPair> mParams = new ArrayList<ParcNVPair>();

    @Override
    public void add(int location, NameValuePair object)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: adding a=1, then b=2, then a=3 leaves [a=3, b=2]. The new a pair takes the old
     * one's place instead of moving to the end.
     */
    private void addItemInternal(String name, String value)
    {
        int index = findItem(name);
        ParcNVPair newItem = new ParcNVPair(name, value);
        if (0 > index)
        {
            mParams.add(newItem);
        }
        else
        {
            mParams.set(index, newItem);
        }
    }

    /**
     * Scans the list in order and returns the first index whose name matches, or -1 when none
     * does. TextUtils.equals treats two null names as equal.
     */
    private int findItem(String name)
    {
        int res = -1;
        int count = mParams.size();
        for (int i = 0; i < count; i++)
        {
            if (TextUtils.equals(name, mParams.get(i).getName()))
            {
                res = i;
                break;
            }
        }
        return res;
    }

    @Override
    public boolean add(NameValuePair object)
    {
        // A null pair is ignored and reported as false instead of throwing.
        if (null != object)
        {
            addItemInternal(object.getName(), object.getValue());
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(int location, Collection<? extends NameValuePair> collection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends NameValuePair> collection)
    {
        if (null != collection)
        {
            // Every element passes through the same name check, so repeated names inside the
            // collection collapse to the last value given for them.
            Iterator<? extends NameValuePair> iterator = collection.iterator();
            while (iterator.hasNext())
            {
                NameValuePair item = iterator.next();
                addItemInternal(item.getName(), item.getValue());
            }
            return true;
        }
        return false;
    }

    @Override
    public void clear()
    {
        mParams.clear();
    }

    @Override
    public boolean contains(Object object)
    {
        return mParams.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection)
    {
        // A null collection counts as contained.
        return null == collection || mParams.containsAll(collection);
    }

    @Override
    public NameValuePair get(int location)
    {
        return mParams.get(location);
    }

    public NameValuePair getByName(String name)
    {
        int index = findItem(name);
        // Returns null when no pair has this name.
        return 0 > index ? null : mParams.get(index);
    }

    @Override
    public int indexOf(Object object)
    {
        return mParams.indexOf(object);
    }

    @Override
    public boolean isEmpty()
    {
        return mParams.isEmpty();
    }

    @Override
    public Iterator<NameValuePair> iterator()
    {
        // Iterates over a copy, so removing through the iterator and later changes to this list do
        // not affect each other.
        return toList().iterator();
    }

    @Override
    public int lastIndexOf(Object object)
    {
        return mParams.lastIndexOf(object);
    }

    @Override
    public ListIterator<NameValuePair> listIterator()
    {
        return toList().listIterator();
    }

    @Override
    public ListIterator<NameValuePair> listIterator(int location)
    {
        return toList().listIterator(location);
    }

    /**
     * Removes by name and returns false when no pair has that name.
     */
    public boolean remove(String name)
    {
        int index = findItem(name);
        if (0 > index)
        {
            return false;
        }

        mParams.remove(index);
        return true;
    }

    @Override
    public boolean remove(Object object)
    {
        return mParams.remove(object);
    }

    @Override
    public NameValuePair remove(int location)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> collection)
    {
        return mParams.removeAll(collection);
    }

    /**
     * Only changes an existing pair. Unlike add, it does not insert a missing name.
     */
    public boolean replace(String name, String value)
    {
        int index = findItem(name);
        if (0 > index)
        {
            return false;
        }

        ParcNVPair newItem = new ParcNVPair(name, value);
        mParams.set(index, newItem);
        return true;
    }

    @Override
    public boolean retainAll(Collection<?> collection)
    {
        return mParams.retainAll(collection);
    }

    @Override
    public NameValuePair set(int location, NameValuePair object)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size()
    {
        return mParams.size();
    }

    @Override
    public List<NameValuePair> subList(int start, int end)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray()
    {
        return mParams.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array)
    {
        return mParams.toArray(array);
    }

    /**
     * Both toArrayList and toList return new lists, so editing the result leaves this list
     * unchanged.
     */
    public ArrayList<NameValuePair> toArrayList()
    {
        return new ArrayList<NameValuePair>(mParams);
    }

    public List<NameValuePair> toList()
    {
        return new ArrayList<NameValuePair>(mParams);
    }

    @Override
    public String toString()
    {
        return "GetParams [mParams=" + mParams + "]";
    }

    public void add(String name, String value)
    {
        addItemInternal(name, value);
    }
}
