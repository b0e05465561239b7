// Stand-in for FTM's participant directory PartnerInteracAccessor: reads customers' Interac ids from
// PD_INTERAC of the stand-in database.
package com.ibm.fxh.participantdirectory.database.accessors;

import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.fxh.participantdirectory.database.objects.PartnerInterac;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PartnerInteracAccessor {

	private final Connection conn;

	public PartnerInteracAccessor(Connection conn) {
		this.conn = conn;
	}

	/** The Interac customer of this participant id, or null. */
	public PartnerInterac getCustomerByPartnerId(String pid) throws DatabaseAccessorException {
		try (PreparedStatement stmt = conn.prepareStatement("SELECT INTERAC_ID FROM PD_INTERAC WHERE PID = ?")) {
			stmt.setString(1, pid);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? new PartnerInterac(rs.getString(1)) : null;
			}
		} catch (SQLException e) {
			throw new DatabaseAccessorException(e.getMessage(), e);
		}
	}

	public void close() {
	}
}
