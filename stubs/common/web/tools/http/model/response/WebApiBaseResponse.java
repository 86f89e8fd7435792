package common.web.tools.http.model.response;

/**
 * Stand-in for the maker's own web response model, which no registry serves: the codes and message of an answer.
 */
public class WebApiBaseResponse {

    private Integer retCode;
    private Integer errCode;
    private String message;

    public Integer getRetCode() {
        return retCode;
    }

    public void setRetCode(Integer retCode) {
        this.retCode = retCode;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public void setErrCode(Integer errCode) {
        this.errCode = errCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
