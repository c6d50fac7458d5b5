/*
 * Supplies a Swing table with directory search results, where each row is a map from attribute
 * name to its list of values. The table has six fixed columns: name, specialty, street, postal
 * code with locality, domainID and mail. Most cells show only the first value of an attribute, or
 * "" when the attribute is absent. Specialty values are turned into display names through the
 * EpaPracticeResolver passed in, which must already have read its specialty list.
 */
package de.dalredor.EVAClient.helpers.VZDSuche;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class VZDSucheTableModel extends AbstractTableModel {

    private List<Map<String,List<String>>> entryList;
    private EpaPracticeResolver resolver;

    public VZDSucheTableModel(List<Map<String,List<String>>> entryList, EpaPracticeResolver resolver) {
        this.entryList = entryList;
        this.resolver = resolver;
    }

    @Override
    public int getRowCount() {
        return entryList.size();
    }

    @Override
    public int getColumnCount() {
        // This must match the cases handled in getValueAt and getColumnName, which are 0 to 5.
        return 6;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (getRowCount() == 0) {
            return "";
        }
        
        Map<String,List<String>> mapAttributes = entryList.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // Nachname, Vorname

                List<String> listSurname = mapAttributes.get("sn");
                List<String> listGivenName = mapAttributes.get("givenName");
                // The name column uses "sn, givenName" only when both are present and the given
                // name is neither empty nor "-". Otherwise it falls back to displayName, then cn,
                // then "". Example: sn ["Muster"] with givenName ["-"] shows displayName.
                if (listSurname != null && !listSurname.isEmpty() && listGivenName != null && !listGivenName.isEmpty()) {
                    String givenName = listGivenName.get(0);
                    if (givenName != null && !givenName.isEmpty() && ! "-".equals(givenName)) {
                        return listSurname.get(0) + ", " + listGivenName.get(0);
                    }
                }
                List<String> listCn = mapAttributes.get("cn");
                List<String> listDisplayName = mapAttributes.get("displayName");
                return listDisplayName != null ? listDisplayName.get(0) : listCn != null ? listCn.get(0) : "";
            
            case 1:
                List<String> listSpecialization = mapAttributes.get("specialization");
                if (listSpecialization != null && !listSpecialization.isEmpty()) {
                    // Every specialization value is resolved, not just the first, and the results
                    // are joined with ", ". Unresolved values appear as their raw text.
                    StringBuilder sbResult = new StringBuilder(resolver.getSpecialization(listSpecialization.get(0), false));
                    for (int i = 1; i < listSpecialization.size(); i++) {
                        sbResult.append(", ").append(resolver.getSpecialization(listSpecialization.get(i), false));
                    }
                    return sbResult.toString();
                } else {
                    return "";
                }
            
            case 2:
                List<String> listStreetAddress = mapAttributes.get("streetAddress");
                return listStreetAddress != null ? listStreetAddress.get(0) : "";
            
            case 3:
                List<String> listPostalCode = mapAttributes.get("postalCode");
                List<String> listLocalityName = mapAttributes.get("localityName");
                String plz = listPostalCode != null ? listPostalCode.get(0) : "";
                String localityName = listLocalityName != null ? listLocalityName.get(0) : "";
                // Example: postal code "12345" and locality "Ort" give "12345 Ort"; an empty or
                // null postal code gives just the locality.
                return plz != null && ! plz.isEmpty() ?  plz + " " + localityName : localityName;

            case 4:
                List<String> listDomainID = mapAttributes.get("domainID");
                return listDomainID != null ? listDomainID.get(0) : "";

            case 5:
                List<String> listMail = mapAttributes.get("mail");
                return listMail != null ? listMail.get(0) : "";

            default:
                // Column indexes outside 0 to 5 yield null.
                return null;
        }
    }


    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Name";
            case 1:
                return "Fachrichtung";
            case 2:
                return "Adresse";
            case 3:
                return "PLZ Ort";
            case 4:
                return "BSNR";
            case 5:
                return "KIM-Mailadresse";
            default:
                return null;
        }
    }

}
