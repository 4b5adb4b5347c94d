package com.lorrenex.minit.mapper;

/** Registered with MyBatis by DatabaseManager; no queries are used yet. */
public interface SyntaxRuleMapper {
}
