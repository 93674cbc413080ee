package vc.bjn.catalyst.storm.client;

/** A request to the API server failed. */
public class GeneratedStormClientException extends Exception {
}
