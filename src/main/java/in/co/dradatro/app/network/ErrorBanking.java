/*
 * Gson model for the nested errorres object in DataResponse, holding a description and a status.
 */
package in.co.dradatro.app.network;

public class ErrorBanking {

    public String description;

    public String status;

}
