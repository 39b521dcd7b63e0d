package fenmetor.apps.mapcel.model;

public class Profile {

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
    private boolean _usaModuloGastos;

    public String getEquipoCode() {
        return _equipoCode;
    }

    public void setEquipoCode(String value) {
        _equipoCode = value;
    }

    public String getEquipoName() {
        return _equipoName;
    }

    public void setEquipoName(String value) {
        _equipoName = value;
    }

    public String getOperCode() {
        return _operCode;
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

    public String getEmpresaCode() {
        return _empresaCode;
    }

    public void setEmpresaCode(String value) {
        _empresaCode = value;
    }

    public String getEmpresaName() {
        return _empresaName;
    }

    public void setEmpresaName(String value) {
        _empresaName = value;
    }

    public String getSucursalCode() {
        return _sucursalCode;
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

    public String getCasaCode() {
        return _casaCode;
    }

    public void setCasaCode(String value) {
        _casaCode = value;
    }

    public String getCasaName() {
        return _casaName;
    }

    public void setCasaName(String value) {
        _casaName = value;
    }

    public String getPersonalCode() {
        return _personalCode;
    }

    public void setPersonalCode(String value) {
        _personalCode = value;
    }

    public String getPersonalName() {
        return _personalName;
    }

    public void setPersonalName(String value) {
        _personalName = value;
    }

    public boolean isUsaModuloGastos() {
        return _usaModuloGastos;
    }

    public void setUsaModuloGastos(boolean value) {
        _usaModuloGastos = value;
    }
}
