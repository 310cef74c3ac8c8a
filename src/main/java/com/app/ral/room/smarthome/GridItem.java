package com.app.ral.room.smarthome;

import lombok.Data;

/**
 * One field cell of a struct property grid.
 */
@Data
public class GridItem {
    private String id;
    private String title;
    private String content;
    private String dataType;
}
