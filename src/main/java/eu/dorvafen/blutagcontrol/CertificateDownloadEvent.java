package eu.dorvafen.blutagcontrol;

/**
 * Posted to ask the screen in front to download the calibration certificate of the tag last read.
 */
public class CertificateDownloadEvent {
}
