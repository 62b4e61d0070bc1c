/*
 * Stand-in for Spark's Thrift JDBC server inside the streaming application: a HiveServer2 Thrift
 * endpoint on 127.0.0.1 (SASL PLAIN, binary protocol, column-based row sets) that runs each statement
 * on the application's in-memory H2 database; "describe T" answers T's columns. Only the calls the Hive
 * JDBC driver makes. Its Thrift classes (hive-service-rpc, libthrift) are those that the driver's
 * standalone jar bundles, relocated: a second copy of them would clash with the driver on one class path.
 */
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.apache.hive.org.apache.thrift.TException;
import org.apache.hive.org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.hive.org.apache.thrift.server.TThreadPoolServer;
import org.apache.hive.org.apache.thrift.transport.TSaslServerTransport;
import org.apache.hive.org.apache.thrift.transport.TServerSocket;
import org.apache.hive.service.rpc.thrift.*;

public class HiveThriftServer implements InvocationHandler {
	private static final Pattern DESCRIBE = Pattern.compile("(?is)\\s*describe\\s+(?:table\\s+)?`?([\\w.]+)`?\\s*;?\\s*");
	private final Connection h2;
	private final Map<ByteBuffer, Result> operations = new ConcurrentHashMap<>();

	private static class Result {
		final List<TColumnDesc> columns = new ArrayList<>();
		final List<TTypeId> types = new ArrayList<>();
		final List<List<Object>> rows = new ArrayList<>();
		boolean fetched;
	}

	private HiveThriftServer(Connection h2) {
		this.h2 = h2;
	}

	public static void start(int port, Connection h2) throws Exception {
		Security.addProvider(new Provider("StubSaslPlain", "1.0", "SASL PLAIN server") {
			{
				put("SaslServerFactory.PLAIN", PlainServerFactory.class.getName());
			}
		});
		TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
		sasl.addServerDefinition("PLAIN", "NONE", "NONE", new HashMap<>(), callbacks -> { });
		TCLIService.Iface service = (TCLIService.Iface) Proxy.newProxyInstance(HiveThriftServer.class.getClassLoader(),
				new Class<?>[] { TCLIService.Iface.class }, new HiveThriftServer(h2));
		TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(new InetSocketAddress("127.0.0.1", port)))
				.processor(new TCLIService.Processor<>(service)).transportFactory(sasl).protocolFactory(new TBinaryProtocol.Factory()));
		new Thread(server::serve, "thrift-server").start();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "OpenSession":
			TOpenSessionResp session = new TOpenSessionResp(ok(), ((TOpenSessionReq) args[0]).getClient_protocol());
			session.setSessionHandle(new TSessionHandle(handle()));
			session.setConfiguration(new HashMap<>());
			return session;
		case "CloseSession":
			return new TCloseSessionResp(ok());
		case "ExecuteStatement":
			return execute(((TExecuteStatementReq) args[0]).getStatement());
		case "GetOperationStatus":
			TGetOperationStatusResp status = new TGetOperationStatusResp(ok());
			// Statements run to completion inside ExecuteStatement, so the status is always
			// finished; HiveServer2 can report pending or running for asynchronous statements.
			status.setOperationState(TOperationState.FINISHED_STATE);
			return status;
		case "GetResultSetMetadata":
			Result result = operations.get(key(((TGetResultSetMetadataReq) args[0]).getOperationHandle()));
			TGetResultSetMetadataResp metadata = new TGetResultSetMetadataResp(ok());
			metadata.setSchema(new TTableSchema(result.columns));
			return metadata;
		case "FetchResults":
			return fetch((TFetchResultsReq) args[0]);
		case "CancelOperation":
			operations.remove(key(((TCancelOperationReq) args[0]).getOperationHandle()));
			return new TCancelOperationResp(ok());
		case "CloseOperation":
			operations.remove(key(((TCloseOperationReq) args[0]).getOperationHandle()));
			return new TCloseOperationResp(ok());
		default:
			// Any other call, such as GetInfo, GetTables or GetColumns, fails here, whereas
			// HiveServer2 answers them.
			throw new TException(method.getName() + " is not supported by the stand-in");
		}
	}

	private TExecuteStatementResp execute(String sql) {
		Matcher describe = DESCRIBE.matcher(sql);
		if (describe.matches()) {
			sql = "SELECT column_name AS col_name, LOWER(data_type) AS data_type, CAST(NULL AS VARCHAR) AS comment"
					+ " FROM information_schema.columns WHERE table_name = '" + describe.group(1).toLowerCase()
					+ "' ORDER BY ordinal_position";
		}
		Result result = new Result();
		synchronized (h2) {
			try (Statement statement = h2.createStatement()) {
				if (statement.execute(sql)) {
					ResultSet rs = statement.getResultSet();
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						TTypeId type = type(meta.getColumnType(i));
						result.types.add(type);
						result.columns.add(new TColumnDesc(meta.getColumnLabel(i).toLowerCase(),
								new TTypeDesc(Collections.singletonList(TTypeEntry.primitiveEntry(new TPrimitiveTypeEntry(type)))), i));
					}
					while (rs.next()) {
						List<Object> row = new ArrayList<>();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							row.add(rs.getObject(i));
						}
						result.rows.add(row);
					}
				}
			} catch (SQLException e) {
				TStatus error = new TStatus(TStatusCode.ERROR_STATUS);
				error.setErrorMessage(e.getMessage());
				error.setSqlState(e.getSQLState());
				error.setErrorCode(e.getErrorCode());
				return new TExecuteStatementResp(error);
			}
		}
		THandleIdentifier id = handle();
		operations.put(ByteBuffer.wrap(id.getGuid()), result);
		TExecuteStatementResp executed = new TExecuteStatementResp(ok());
		executed.setOperationHandle(new TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, !result.columns.isEmpty()));
		return executed;
	}

	private TFetchResultsResp fetch(TFetchResultsReq req) {
		Result result = operations.get(key(req.getOperationHandle()));
		TRowSet rowSet = new TRowSet(0, new ArrayList<>());
		rowSet.setColumns(new ArrayList<>());
		// A fetch for logs (fetchType other than 0) gets an empty row set here, where HiveServer2
		// returns the operation log. All rows go out in the first fetch, regardless of maxRows,
		// and hasMoreRows is always false; HiveServer2 pages by maxRows.
		if (result != null && req.getFetchType() == 0) {
			if (req.getOrientation() == TFetchOrientation.FETCH_FIRST) {
				result.fetched = false;
			}
			for (int c = 0; c < result.columns.size(); c++) {
				List<Object> values = new ArrayList<>();
				for (List<Object> row : result.fetched ? Collections.<List<Object>>emptyList() : result.rows) {
					values.add(row.get(c));
				}
				rowSet.addToColumns(column(result.types.get(c), values));
			}
			result.fetched = true;
		}
		TFetchResultsResp fetched = new TFetchResultsResp(ok());
		fetched.setHasMoreRows(false);
		fetched.setResults(rowSet);
		return fetched;
	}

	private static TTypeId type(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
			return TTypeId.INT_TYPE;
		case Types.BIGINT:
			return TTypeId.BIGINT_TYPE;
		// DECIMAL and NUMERIC columns reach the driver as doubles, while Hive has its own decimal
		// type.
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
			return TTypeId.DOUBLE_TYPE;
		case Types.BOOLEAN:
			return TTypeId.BOOLEAN_TYPE;
		default:
			return TTypeId.STRING_TYPE;
		}
	}

	private static TColumn column(TTypeId type, List<Object> values) {
		byte[] nulls = new byte[(values.size() + 7) / 8];
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				nulls[i / 8] |= 1 << (i % 8);
			}
		}
		ByteBuffer n = ByteBuffer.wrap(nulls);
		switch (type) {
		case INT_TYPE:
			return TColumn.i32Val(new TI32Column(map(values, v -> v == null ? 0 : ((Number) v).intValue()), n));
		case BIGINT_TYPE:
			return TColumn.i64Val(new TI64Column(map(values, v -> v == null ? 0L : ((Number) v).longValue()), n));
		case DOUBLE_TYPE:
			return TColumn.doubleVal(new TDoubleColumn(map(values, v -> v == null ? 0d : ((Number) v).doubleValue()), n));
		case BOOLEAN_TYPE:
			return TColumn.boolVal(new TBoolColumn(map(values, v -> v != null && (Boolean) v), n));
		default:
			return TColumn.stringVal(new TStringColumn(map(values, v -> v == null ? "" : v.toString()), n));
		}
	}

	private static <T> List<T> map(List<Object> values, Function<Object, T> f) {
		List<T> out = new ArrayList<>();
		values.forEach(v -> out.add(f.apply(v)));
		return out;
	}

	private static TStatus ok() {
		return new TStatus(TStatusCode.SUCCESS_STATUS);
	}

	private static THandleIdentifier handle() {
		return new THandleIdentifier(ByteBuffer.wrap(bytes(UUID.randomUUID())), ByteBuffer.wrap(bytes(UUID.randomUUID())));
	}

	private static byte[] bytes(UUID uuid) {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	private static ByteBuffer key(TOperationHandle handle) {
		return ByteBuffer.wrap(handle.getOperationId().getGuid());
	}

	/** SASL PLAIN (RFC 4616) on the server side, which the JDK lacks: takes any user, as HiveServer2 does with no authentication */
	public static class PlainServerFactory implements SaslServerFactory {
		@Override
		public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh) {
			return !"PLAIN".equals(mechanism) ? null : new SaslServer() {
				private String user;

				public String getMechanismName() { return "PLAIN"; }

				public byte[] evaluateResponse(byte[] response) {
					user = new String(response, StandardCharsets.UTF_8).split("\0", -1)[1];
					return new byte[0];
				}

				public boolean isComplete() { return user != null; }

				public String getAuthorizationID() { return user; }

				public byte[] unwrap(byte[] incoming, int offset, int len) { throw new IllegalStateException("no security layer"); }

				public byte[] wrap(byte[] outgoing, int offset, int len) { throw new IllegalStateException("no security layer"); }

				public Object getNegotiatedProperty(String propName) { return null; }

				public void dispose() { }
			};
		}

		@Override
		public String[] getMechanismNames(Map<String, ?> props) {
			return new String[] { "PLAIN" };
		}
	}
}
