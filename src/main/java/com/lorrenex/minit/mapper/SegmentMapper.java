/*
 * MyBatis mapper returning the segment rows of one transaction set within a release, in pos order.
 * Snake_case columns are aliased to the Segment field names so MyBatis can fill them, and the loop
 * columns are passed through as stored.
 */
package com.lorrenex.minit.mapper;

import com.lorrenex.minit.model.Segment;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SegmentMapper {

    /** Segments of a transaction set ("ENV" for the envelope) in position order. */
    @Select("SELECT ts_release AS tsRelease, ts_num AS tsNum, segm_id AS segmId, pos, name, req,"
            + " max_loop AS maxLoop, loop_id AS loopId, level, loop_rpt AS loopRpt,"
            + " loop_start AS loopStart, notes"
            + " FROM segment WHERE ts_release = #{tsRelease} AND ts_num = #{tsNum} ORDER BY pos")
    List<Segment> findByTsNum(@Param("tsRelease") String tsRelease, @Param("tsNum") String tsNum);
}
