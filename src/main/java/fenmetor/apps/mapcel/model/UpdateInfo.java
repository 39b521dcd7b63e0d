/*
 * Carries two code and name pairs, a current one and an update one; the current name can be set
 * but has no getter here.
 */
package fenmetor.apps.mapcel.model;

public class UpdateInfo {

    /**
     * Ints default to 0 and names to null until set.
     */
    private int _currentCode;
    private String _currentName;
    private int _updateCode;
    private String _updateName;

    public int getCurrentCode() {
        return _currentCode;
    }

    public void setCurrentCode(int value) {
        _currentCode = value;
    }

    public void setCurrentName(String value) {
        _currentName = value;
    }

    public int getUpdateCode() {
        return _updateCode;
    }

    public void setUpdateCode(int value) {
        _updateCode = value;
    }

    public String getUpdateName() {
        return _updateName;
    }

    public void setUpdateName(String value) {
        _updateName = value;
    }
}
