/*
 * Holds the profile's code and name pairs plus one boolean, all filled through setters; only the
 * oper and sucursal names can be read back, and the other values have no getter here.
 */
package fenmetor.apps.mapcel.model;

public class Profile {

    /**
     * Every string starts empty rather than null, so the two getters return an empty string until
     * their setters run.
     */
    private String _equipoCode = "";
    private String _equipoName = "";
    private String _operCode = "";
    private String _operName = "";
    private String _empresaCode = "";
    private String _empresaName = "";
    private String _sucursalCode = "";
    private String _sucursalName = "";
    private String _casaCode = "";
    private String _casaName = "";
    private String _personalCode = "";
    private String _personalName = "";
    /**
     * Defaults to false until set.
     */
    private boolean _usaModuloGastos;

    public void setEquipoCode(String value) {
        _equipoCode = value;
    }

    public void setEquipoName(String value) {
        _equipoName = value;
    }

    public void setOperCode(String value) {
        _operCode = value;
    }

    public String getOperName() {
        return _operName;
    }

    public void setOperName(String value) {
        _operName = value;
    }

    public void setEmpresaCode(String value) {
        _empresaCode = value;
    }

    public void setEmpresaName(String value) {
        _empresaName = value;
    }

    public void setSucursalCode(String value) {
        _sucursalCode = value;
    }

    public String getSucursalName() {
        return _sucursalName;
    }

    public void setSucursalName(String value) {
        _sucursalName = value;
    }

    public void setCasaCode(String value) {
        _casaCode = value;
    }

    public void setCasaName(String value) {
        _casaName = value;
    }

    public void setPersonalCode(String value) {
        _personalCode = value;
    }

    public void setPersonalName(String value) {
        _personalName = value;
    }

    public void setUsaModuloGastos(boolean value) {
        _usaModuloGastos = value;
    }
}
