/*
 * Builds one MyBatis SqlSessionFactory while the class loads, pointed at the embedded H2 file
 * database edistddb in the per-user app data directory, and hands out sessions from it. The six
 * mapper interfaces are registered in code, so no XML configuration is read. Callers reach the
 * singleton through the Lombok-generated getInstance() and are responsible for closing each
 * session they open.
 */
package com.lorrenex.minit.db;

import com.lorrenex.minit.config.UserDirectory;
import com.lorrenex.minit.mapper.CompositeMapper;
import com.lorrenex.minit.mapper.DefinitionMapper;
import com.lorrenex.minit.mapper.ElementMapper;
import com.lorrenex.minit.mapper.SegmentMapper;
import com.lorrenex.minit.mapper.SyntaxRuleMapper;
import com.lorrenex.minit.mapper.TransactionMapper;

import java.nio.file.Path;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

@Slf4j
public class DatabaseManager {

    @Getter
    private static final DatabaseManager instance = new DatabaseManager();
    private final SqlSessionFactory sqlSessionFactory;

    private DatabaseManager() {
        // Initialize MyBatis
        Path path = UserDirectory.getAppDataDirectory("minit");
        // DB_CLOSE_DELAY=-1 keeps the database open until the JVM exits, even when every pooled
        // connection has been closed.
        String connectionString = String.format("jdbc:h2:file:%s/edistddb;DB_CLOSE_DELAY=-1", path);
        // The pool connects with user "sa" and an empty password.
        PooledDataSource dataSource = new PooledDataSource("org.h2.Driver", connectionString, "sa", "");

        // Create the environment with the data source
        Environment environment = new Environment("development", new JdbcTransactionFactory(), dataSource);

        // Create the configuration and adds the mappers so we do not need a resource reference
        Configuration configuration = new Configuration(environment);
        configuration.addMapper(TransactionMapper.class);
        configuration.addMapper(SegmentMapper.class);
        configuration.addMapper(ElementMapper.class);
        configuration.addMapper(CompositeMapper.class);
        configuration.addMapper(DefinitionMapper.class);
        configuration.addMapper(SyntaxRuleMapper.class);

        // Create the SQL session factory
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
    }

    public SqlSession openSession() {
        // The no-argument openSession does not auto-commit, so writes take effect only after the
        // caller commits the session.
        return sqlSessionFactory.openSession();
    }

}
