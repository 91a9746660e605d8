package com.pelveren.open.link;

import java.io.Serializable;

/**
 * Payload of Link.getSoftwareVersion.
 */
public class LinkSoftwareVersion implements Serializable {
}
