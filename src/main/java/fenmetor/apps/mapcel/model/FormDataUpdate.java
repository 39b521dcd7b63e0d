/*
 * Read-only pair used by DataSentDS.UpdateFormExternalData: the form record number to match and
 * the external data to store.
 */
package fenmetor.apps.mapcel.model;

public class FormDataUpdate {

    private String _recordId;
    private String _data;

    public FormDataUpdate(String recordId, String data) {
        _recordId = recordId;
        _data = data;
    }

    public String getRecordId() {
        return _recordId;
    }

    public String getData() {
        return _data;
    }
}
