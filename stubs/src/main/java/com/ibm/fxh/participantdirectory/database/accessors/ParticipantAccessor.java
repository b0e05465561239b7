// Stand-in for FTM's participant directory ParticipantAccessor: looks up participants in the PD_ tables
// of the stand-in database.
package com.ibm.fxh.participantdirectory.database.accessors;

import com.ibm.ftm.base.util.database.accessors.DatabaseAccessorException;
import com.ibm.fxh.participantdirectory.database.objects.Address;
import com.ibm.fxh.participantdirectory.database.objects.Participant;
import com.ibm.fxh.participantdirectory.database.objects.PartnerCustomAttribute;
import com.ibm.fxh.participantdirectory.database.participantExtension.AccountRule;
import com.ibm.fxh.participantdirectory.database.participantExtension.ParticipantExtension;
import com.ibm.fxh.participantdirectory.database.participantExtension.RiskManagement;
import com.ibm.fxh.participantdirectory.database.views.AttributeReferenceView;
import com.ibm.fxh.participantdirectory.database.views.ParticipantEntityView;
import com.ibm.fxh.participantdirectory.database.views.ParticipantVersionView;
import com.ibm.fxh.participantdirectory.database.views.RiskFilterView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticipantAccessor {

	private final Connection conn;

	public ParticipantAccessor(Connection conn) {
		this.conn = conn;
	}

	/** Participants holding the account at the bank code (any bank code when null). */
	public List<ParticipantEntityView> getParticipantDetail(String accountNumber, String accountName, String bankCode,
			List<ParticipantExtension.Extension> extensions, Object asOf) throws DatabaseAccessorException {
		List<ParticipantEntityView> result = new ArrayList<>();
		try (PreparedStatement stmt = conn.prepareStatement("SELECT DISTINCT P.PID, P.NAME, P.ACTIVE "
				+ "FROM PD_PARTICIPANT P, PD_ACCOUNT A WHERE A.PID = P.PID AND A.ACCOUNT_NUM = ? "
				+ "AND (CAST(? AS VARCHAR(35)) IS NULL OR A.BANK_CODE = ?)")) {
			stmt.setString(1, accountNumber);
			stmt.setString(2, bankCode);
			stmt.setString(3, bankCode);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String pid = rs.getString("PID");
					RiskManagement risk = null;
					if (extensions.contains(ParticipantExtension.Extension.RISK__MANAGEMENT)) {
						List<RiskFilterView> filters = new ArrayList<>();
						try (ResultSet f = query("SELECT * FROM PD_RISK_FILTER WHERE PID = ? AND BLOCKING = 'Y'", pid)) {
							while (f.next()) {
								filters.add(new RiskFilterView(f));
							}
						}
						risk = new RiskManagement(Collections.singletonList(new AccountRule(filters)));
					}
					List<AttributeReferenceView> attributes = null;
					if (extensions.contains(ParticipantExtension.Extension.CUSTOM__ATTRIBUTE)) {
						attributes = new ArrayList<>();
						try (ResultSet a = query("SELECT NAME, VALUE FROM PD_CUSTOM_ATTRIBUTE WHERE PID = ?", pid)) {
							while (a.next()) {
								attributes.add(new AttributeReferenceView(
										new PartnerCustomAttribute(a.getString("NAME"), a.getString("VALUE"))));
							}
						}
					}
					result.add(new ParticipantEntityView(
							new Participant(rs.getString("NAME"), "Y".equals(rs.getString("ACTIVE"))),
							new ParticipantExtension(risk, attributes)));
				}
			}
		} catch (SQLException e) {
			throw new DatabaseAccessorException(e.getMessage(), e);
		}
		return result;
	}

	/** The participant with this id, or null. */
	public ParticipantVersionView findPartnerByPID(String pid) throws DatabaseAccessorException {
		try (ResultSet p = query("SELECT PID FROM PD_PARTICIPANT WHERE PID = ?", pid)) {
			if (!p.next()) {
				return null;
			}
			try (ResultSet a = query("SELECT * FROM PD_ADDRESS WHERE PID = ?", pid)) {
				return new ParticipantVersionView(a.next() ? new Address(a) : null);
			}
		} catch (SQLException e) {
			throw new DatabaseAccessorException(e.getMessage(), e);
		}
	}

	private ResultSet query(String sql, String pid) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, pid);
		stmt.closeOnCompletion();
		return stmt.executeQuery();
	}

	public void close() {
	}
}
