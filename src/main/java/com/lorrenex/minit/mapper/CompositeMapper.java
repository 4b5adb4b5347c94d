/*
 * MyBatis mapper returning the components of one composite within one release as Element rows
 * ordered by seq. The subelements column is not selected, so that field stays unset.
 */
package com.lorrenex.minit.mapper;

import com.lorrenex.minit.model.Element;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface CompositeMapper {

    /** The components of a composite in order. */
    @Select("SELECT elem_id AS elemId, name, req FROM composite"
            + " WHERE ts_release = #{tsRelease} AND composite_id = #{compositeId} ORDER BY seq")
    List<Element> findByParentId(@Param("tsRelease") String tsRelease, @Param("compositeId") String compositeId);
}
