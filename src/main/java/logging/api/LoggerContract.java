/*
 * Declares a logger contract that joins BaseContract and SharedContract and adds nothing.
 */
package logging.api;

import shared.SharedContract;

public interface LoggerContract extends BaseContract, SharedContract { }
