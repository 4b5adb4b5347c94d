/*
 * MyBatis mapper returning the code list of one data element within one release. Each row fills a
 * Definition's code and descr, and rows are sorted by code.
 */
package com.lorrenex.minit.mapper;

import com.lorrenex.minit.model.Definition;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface DefinitionMapper {

    /** The code list of a data element. */
    @Select("SELECT code, descr FROM definition WHERE ts_release = #{tsRelease} AND elem_id = #{elemId} ORDER BY code")
    List<Definition> findByElemId(@Param("tsRelease") String tsRelease, @Param("elemId") String elemId);
}
