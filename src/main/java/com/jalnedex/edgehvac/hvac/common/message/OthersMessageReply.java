/*
 * Carries a reply to an "others" message as a bean holding the id, timestamp, result code and
 * text, the type pair and a free content map. of is a named wrapper over the all-args constructor,
 * whose parameter order follows the field order.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply to an "others" message, posted on the event bus for the cloud link.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OthersMessageReply {

    private String messageId;

    private String timestamp;

    private Integer code;

    private String message;

    private String type;

    private String subType;

    private Map<String, Object> content;

    public static OthersMessageReply of(String messageId, String timestamp, Integer code, String message,
                                        String type, String subType, Map<String, Object> content) {
        return new OthersMessageReply(messageId, timestamp, code, message, type, subType, content);
    }
}
