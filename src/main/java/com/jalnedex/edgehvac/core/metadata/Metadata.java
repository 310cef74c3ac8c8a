package com.jalnedex.edgehvac.core.metadata;

import java.util.Map;

/**
 * 元信息基础接口
 */
public interface Metadata {

    /**
     * The id has no setter here, while the name can be changed.
     */
    String getId();

    String getName();

    void setName(String name);

    String getRemark();

    /**
     * 扩展信息, may be null (capability items have none)
     */
    Map<String, Object> getExpands();
}
