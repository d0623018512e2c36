/*
 * Serves the gRPC Api service, and each handler answers with exactly one Response sent by onNext
 * followed by onCompleted. Shutdown closes the websocket server passed to the constructor. The
 * plan handlers delegate to the shared TrafficPlanManager instance and report a refused change or
 * delete, or any exception, as a message with success false rather than as a gRPC error. The
 * thread-count handler reports the JVM's active thread estimate, and getPlans returns a user's
 * plans as JSON.
 */
package org.prineza.api;

import com.google.gson.Gson;

import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.Objects;

import org.prineza.ApiGrpc;
import org.prineza.ApiOuterClass;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.websocketServer.WebsocketServerNetty;

public class ApiService extends ApiGrpc.ApiImplBase {

    private final WebsocketServerNetty mWebsocketServerNetty;

    public ApiService(WebsocketServerNetty websocketServerNetty) {
        mWebsocketServerNetty = websocketServerNetty;
    }


    @Override
    public void shutdown(ApiOuterClass.ShutdownRequest request, StreamObserver<ApiOuterClass.Response> responseObserver) {
        // close() runs before any reply is built, so the client gets the response only after it
        // returns; if close throws, no response is sent from here.
        mWebsocketServerNetty.close();

        ApiOuterClass.Response response = ApiOuterClass.Response.newBuilder().setMessage("server stopped").build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void changePlan(ApiOuterClass.ChangePlanRequest request, StreamObserver<ApiOuterClass.Response> responseObserver) {
        // Starts false so any exception leaves the reply marked failed, while the message is
        // replaced by the exception text.
        boolean success = false;
        String message = "plan changed";

        try {
            TrafficPlanManager trafficPlanManager = TrafficPlanManager.getInstance();
            // The five request fields are passed straight through; the manager's boolean picks
            // which of the two messages is sent.
            success = trafficPlanManager.changePlan(request.getUsername(), request.getIndex(),
                    request.getPeriod(), request.getTrafficPerMoth(), request.getExpireDate());
            if (!success) {
                message = "plan not changed";
            }
        } catch (Exception ex) {
            // getMessage() may be null, which a protobuf string setter does not take
            message = Objects.toString(ex.getMessage(), ex.toString());
        }

        ApiOuterClass.Response response = ApiOuterClass.Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void deletePlan(ApiOuterClass.DeletePlanRequest request, StreamObserver<ApiOuterClass.Response> responseObserver) {
        boolean success = false;
        String message = "plan deleted";

        try {
            TrafficPlanManager trafficPlanManager = TrafficPlanManager.getInstance();
            // A false result keeps success false and switches the message, which is separate from
            // the exception path that reports the error text.
            success = trafficPlanManager.deletePlan(request.getUsername(), request.getIndex());
            if (!success) {
                message = "plan not deleted";
            }
        } catch (Exception ex) {
            message = Objects.toString(ex.getMessage(), ex.toString());
        }
        ApiOuterClass.Response response = ApiOuterClass.Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    @Override
    public void getThreadCont(ApiOuterClass.ThreadCountRequest request, StreamObserver<ApiOuterClass.Response> responseObserver) {
        // Thread.activeCount gives an estimate of live threads in the calling thread's group, so
        // the number can shift while it is being read.
        int threadCount = Thread.activeCount();

        ApiOuterClass.Response response = ApiOuterClass.Response.newBuilder().setMessage("Thread count = " + threadCount).setSuccess(true).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();

    }

    @Override
    public void getPlans(ApiOuterClass.GetPlansRequest request, StreamObserver<ApiOuterClass.Response> responseObserver) {
        boolean success = false;
        // Defaults to an empty JSON array, so a null list still yields [] with success true; only
        // an exception leaves success false, and then the message is the exception text instead of
        // JSON.
        String message = "[]";

        try {
            TrafficPlanManager trafficPlanManager = TrafficPlanManager.getInstance();
            List<UserTrafficPlan> all = trafficPlanManager.getAllPlans(request.getUsername());
            success = true;
            if (all != null) {
                // Gson serializes each UserTrafficPlan's fields into one JSON array, e.g. two
                // plans give [{...},{...}].
                message = new Gson().toJson(all);
            }
        } catch (Exception ex) {
            message = Objects.toString(ex.getMessage(), ex.toString());
        }

        ApiOuterClass.Response response = ApiOuterClass.Response.newBuilder().setMessage(message).setSuccess(success).build();
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }
}
