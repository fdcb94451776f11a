package DalveZa;

/**
 * Port and SSP command states; the constants carry no fields or methods.
 */
public enum PORT_STATUS {
    PORT_CLOSED,
    PORT_OPEN,
    PORT_ERROR,
    SSP_REPLY_OK,
    SSP_PACKET_ERROR,
    SSP_CMD_TIMEOUT
}
