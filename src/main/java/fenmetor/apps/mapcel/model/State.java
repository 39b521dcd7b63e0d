/*
 * Holds the app's working state: lists of data and forms waiting to be sent or resent, the current
 * event and work records, whether the device is inside a building along with that event id and
 * location, and two timestamps. Load and Save persist the whole object graph with Java
 * serialization to a private file, and Clone copies it the same way. Everything these fields
 * reference has to be serializable, or Save and Clone fail and only log the error.
 */
package fenmetor.apps.mapcel.model;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import fenmetor.apps.mapcel.logic.Logger;

public class State implements Serializable {

    private static final String FILE_NAME = "state.bin";

    /**
     * The lists are exposed live through their getters, so callers add and remove entries in place
     * and call Save to persist them.
     */
    private ArrayList<DataHolder> _dataToSend = new ArrayList<>();
    private ArrayList<DataHolder> _dataToReSend = new ArrayList<>();
    private ArrayList<FormHolder> _formsToReSend = new ArrayList<>();
    private DataHolder _currentEventData;
    private DataHolder _currentWorkData;
    private boolean _insideBuilding;
    /**
     * Starts empty rather than null, unlike the other object fields here.
     */
    private String _buildingEventId = "";
    private Location _buildingLocation;
    private long _changeAt;
    private long _lastSyncTime;

    public ArrayList<DataHolder> getDataToSend() {
        return _dataToSend;
    }

    public ArrayList<DataHolder> getDataToReSend() {
        return _dataToReSend;
    }

    public ArrayList<FormHolder> getFormsToReSend() {
        return _formsToReSend;
    }

    public DataHolder getCurrentEventData() {
        return _currentEventData;
    }

    public void setCurrentEventData(DataHolder value) {
        _currentEventData = value;
    }

    public DataHolder getCurrentWorkData() {
        return _currentWorkData;
    }

    public void setCurrentWorkData(DataHolder value) {
        _currentWorkData = value;
    }

    public boolean isInsideBuilding() {
        return _insideBuilding;
    }

    public void setInsideBuilding(boolean value) {
        _insideBuilding = value;
    }

    public String getBuildingEventId() {
        return _buildingEventId;
    }

    public void setBuildingEventId(String value) {
        _buildingEventId = value;
    }

    public Location getBuildingLocation() {
        return _buildingLocation;
    }

    public void setBuildingLocation(Location value) {
        _buildingLocation = value;
    }

    public long getChangeAt() {
        return _changeAt;
    }

    public void setChangeAt(long value) {
        _changeAt = value;
    }

    public long getLastSyncTime() {
        return _lastSyncTime;
    }

    public void setLastSyncTime(long value) {
        _lastSyncTime = value;
    }

    public static State Load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Any read failure, including a file written by an incompatible class, falls back
                // to a new default State, so callers never get null.
                return (State) in.readObject();
            } catch (Exception e) {
                Logger.e("STATE", "Cannot read state. Error: " + e.toString());
            }
        }
        return new State();
    }

    public void Save(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        } catch (Exception e) {
            Logger.e("STATE", "Cannot save state. Error: " + e.toString());
        }
    }

    /**
     * Makes a deep copy by writing the object to bytes and reading it back, so the copy shares no
     * lists or holders with this instance; it returns null on any failure, so callers must check.
     */
    public State Clone() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (State) in.readObject();
        } catch (Exception e) {
            Logger.e("STATE", "Cannot clone state. Error: " + e.toString());
            return null;
        }
    }
}
