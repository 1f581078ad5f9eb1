package dsp.logic;

/**
 * Network-level information held by an NwModel and written with it to the EtdModel JSON. It carries
 * no fields.
 */
public class NetworkInfo {
}
