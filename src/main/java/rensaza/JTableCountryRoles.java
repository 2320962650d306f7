package rensaza;

import javax.swing.JTable;

/**
 * The table of DialogCountryRoles: one row a country, its role assigned or not.
 */
public class JTableCountryRoles extends JTable {
}
