/*
 * MyBatis mapper returning the elements of one segment within one release, ordered by seq. It also
 * selects the subelements flag, which tells whether an element is a composite.
 */
package com.lorrenex.minit.mapper;

import com.lorrenex.minit.model.Element;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ElementMapper {

    /** The elements of a segment in order. */
    @Select("SELECT elem_id AS elemId, name, req, subelements FROM element"
            + " WHERE ts_release = #{tsRelease} AND segm_id = #{segmId} ORDER BY seq")
    List<Element> findByParentId(@Param("tsRelease") String tsRelease, @Param("segmId") String segmId);
}
