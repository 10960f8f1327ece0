/*
 * Stand-in for the databases of the integrated systems: one in-memory store of named lists of
 * records, seeded from standin-data.xml (in the value format of XML command traces). Every
 * write records an undo action on the context of the command, so a rollback takes it back.
 */
package com.welroro.standin;

import com.welroro.ccb.common.soi.SVLObject;
import com.welroro.ccb.common.soi.SVLObjectList;
import com.welroro.ccb.common.soiimpl.NvElementFactory;
import com.welroro.ccb.common.xml.XMLCommandTraceReader;
import com.welroro.ccb.common.xml.XMLDocuments;
import com.welroro.ccb.func.ect.ComponentException;
import com.welroro.ccb.sfw.application.ServiceContext;

import java.util.Objects;

public class StandInStore {

    private static final StandInStore _instance = new StandInStore();

    private final SVLObject _lists = XMLCommandTraceReader.readObject(XMLDocuments.read("standin-data.xml", true));

    public static StandInStore getInstance() {
        return _instance;
    }

    public synchronized SVLObjectList list(String pList) {
        SVLObjectList lList = _lists.getSVLObjectList(pList);
        if (lList == null) {
            lList = new SVLObjectList();
            _lists.setValue(pList, lList);
        }
        return lList;
    }

    /**
     * @return the first record of the list whose attribute has the value, or null
     */
    public synchronized SVLObject find(String pList, String pAttribute, Object pValue) {
        for (SVLObject lRecord : list(pList)) {
            if (Objects.equals(lRecord.getValue(pAttribute), pValue)) {
                return lRecord;
            }
        }
        return null;
    }

    /**
     * @throws ComponentException with the error code and the value when there is no such record
     */
    public SVLObject get(String pList, String pAttribute, Object pValue, String pErrorCode) {
        SVLObject lRecord = pValue == null ? null : find(pList, pAttribute, pValue);
        if (lRecord == null) {
            throw new ComponentException(pErrorCode, new Object[]{String.valueOf(pValue)});
        }
        return lRecord;
    }

    /**
     * @return one more than the highest value of the attribute in the list
     */
    public synchronized long nextId(String pList, String pAttribute) {
        long lId = 0;
        for (SVLObject lRecord : list(pList)) {
            lId = Math.max(lId, lRecord.getLongValue(pAttribute));
        }
        return lId + 1;
    }

    public synchronized void add(ServiceContext pContext, String pList, SVLObject pRecord) {
        SVLObjectList lList = list(pList);
        lList.add(pRecord);
        pContext.addUndoAction(() -> remove(lList, pRecord));
    }

    public synchronized void remove(ServiceContext pContext, String pList, SVLObject pRecord) {
        SVLObjectList lList = list(pList);
        int lIndex = lList.indexOf(pRecord);
        lList.remove(lIndex);
        pContext.addUndoAction(() -> insert(lList, lIndex, pRecord));
    }

    public synchronized void set(ServiceContext pContext, SVLObject pRecord, String pAttribute, Object pValue) {
        Object lOldValue = pRecord.getValue(pAttribute);
        pRecord.setValue(pAttribute, pValue);
        pContext.addUndoAction(() -> restore(pRecord, pAttribute, lOldValue));
    }

    private synchronized void remove(SVLObjectList pList, SVLObject pRecord) {
        pList.remove(pRecord);
    }

    private synchronized void insert(SVLObjectList pList, int pIndex, SVLObject pRecord) {
        pList.add(pIndex, pRecord);
    }

    private synchronized void restore(SVLObject pRecord, String pAttribute, Object pValue) {
        pRecord.setValue(pAttribute, pValue);
    }

    /**
     * @return a deep copy, so that what a caller changes does not reach the store
     */
    public static SVLObject copy(SVLObject pObject) {
        return NvElementFactory.instance().fromNvList(NvElementFactory.instance().toNvList(pObject, null));
    }

    public static SVLObjectList copy(SVLObjectList pList) {
        SVLObjectList lCopy = new SVLObjectList();
        for (SVLObject lObject : pList) {
            lCopy.add(copy(lObject));
        }
        return lCopy;
    }
}
