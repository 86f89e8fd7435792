package common.web.tools.http.model.response;

/**
 * Stand-in for the maker's own web response model, which no registry serves: an answer with a result.
 */
public class WebApiResponse<T> extends WebApiBaseResponse {

    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
