-- A placeholder, not a real key: purchases stay refused by the signature check.
application = {
	license = {
		google = {
			key = "PLACEHOLDER-NOT-A-REAL-LICENSE-KEY",
		},
	},
}
