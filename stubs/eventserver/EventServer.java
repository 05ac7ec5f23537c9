package eventserver;

import io.grpc.Server;
import io.grpc.event.EventGrpc;
import io.grpc.event.eventRequest;
import io.grpc.event.eventResponse;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gRPC Event server, which cannot be had here: a small working server of the
 * service in event.proto, listening on 127.0.0.1. Events come in on standard input, one a line
 * "id key value type", and go to every subscription of that id; a later subscriber gets the earlier
 * matching events first. When the input ends, the subscription streams complete; a bidirectional
 * call goes on streaming after the client half-closes it, until the client cancels it.
 * Start: java eventserver.EventServer PORT (see the README).
 */
public class EventServer extends EventGrpc.EventImplBase {

    private static final class Subscriber {
        final String id;
        final StreamObserver<eventResponse> observer;
        final boolean endsWithInput;

        Subscriber(String id, StreamObserver<eventResponse> observer, boolean endsWithInput) {
            this.id = id;
            this.observer = observer;
            this.endsWithInput = endsWithInput;
        }
    }

    private final List<eventResponse> events = new ArrayList<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    private boolean inputEnded = false;

    /** Takes one input line, "id key value type", and sends it to the subscribers of its id. */
    public synchronized void publish(String line) {
        String[] parts = line.trim().split("\\s+", 4);
        if (parts.length < 4) {
            return;
        }
        eventResponse event = eventResponse.newBuilder()
                .setId(parts[0]).setKey(parts[1]).setValue(parts[2]).setType(parts[3]).build();
        events.add(event);
        for (Subscriber subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.id.equals(event.getId())) {
                try {
                    subscriber.observer.onNext(event);
                } catch (RuntimeException gone) {
                    subscribers.remove(subscriber);
                }
            }
        }
    }

    /** The input has ended: every subscription stream completes. */
    public synchronized void endInput() {
        inputEnded = true;
        for (Subscriber subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.endsWithInput) {
                subscribers.remove(subscriber);
                subscriber.observer.onCompleted();
            }
        }
    }

    private synchronized void subscribe(String id, StreamObserver<eventResponse> observer, boolean endsWithInput) {
        for (eventResponse event : events) {
            if (event.getId().equals(id)) {
                observer.onNext(event);
            }
        }
        if (endsWithInput && inputEnded) {
            observer.onCompleted();
        } else {
            subscribers.add(new Subscriber(id, observer, endsWithInput));
        }
    }

    private synchronized void unsubscribe(StreamObserver<eventResponse> observer) {
        subscribers.removeIf(subscriber -> subscriber.observer == observer);
    }

    @Override
    public void subscription(eventRequest request, StreamObserver<eventResponse> responseObserver) {
        subscribe(request.getId(), responseObserver, true);
    }

    @Override
    public StreamObserver<eventRequest> eventSubscription(final StreamObserver<eventResponse> responseObserver) {
        return new StreamObserver<eventRequest>() {
            @Override
            public void onNext(eventRequest request) {
                subscribe(request.getId(), responseObserver, false);
            }

            @Override
            public void onError(Throwable t) {
                unsubscribe(responseObserver);
            }

            @Override
            public void onCompleted() {
            }
        };
    }

    /** Serves this on 127.0.0.1; port 0 takes a free port. */
    public Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(this).build().start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        EventServer events = new EventServer();
        Server server = events.start(Integer.parseInt(args[0]));
        System.out.println("Event server listening on 127.0.0.1:" + server.getPort());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            events.publish(line);
        }
        events.endInput();
        server.awaitTermination();
    }
}
